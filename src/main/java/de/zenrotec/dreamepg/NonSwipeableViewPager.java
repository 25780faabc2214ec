/*
 * A ViewPager that never takes touch events, so it cannot be swiped, and that can block DPAD
 * left/right page changes. With the flag set, executeKeyEvent keeps the focused view as origin
 * only if it sits inside the pager. It then asks FocusFinder for the next view in the pressed
 * direction and compares left edges, which computeChildRect measures in pager coordinates using
 * the shared focusRect. Presses whose candidate is missing or not further that way are consumed;
 * others go to the base ViewPager.
 */
package de.zenrotec.dreamepg;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(final Context context) {
        super(context);
        this.disableLeftRight = false;
    }

    public NonSwipeableViewPager(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        this.disableLeftRight = false;
    }

    /**
     * Scratch rect reused by each computeChildRect call in executeKeyEvent, so key handling
     * allocates no rect; it holds only the latest result.
     */
    private final Rect focusRect = new Rect();

    /**
     * False by default; it changes only DPAD handling, as touch is ignored regardless.
     */
    private boolean disableLeftRight;

    public void setDisableLeftRight(final boolean disable) {

        this.disableLeftRight = disable;
    }

    @Override
    public int getChildCount() {

        return super.getChildCount();
    }

    // When left/right is disabled, DPAD left/right is consumed unless the focus
    // can still move further in that direction inside the pager, so the pager
    // does not switch pages.
    @Override
    public final boolean executeKeyEvent(final KeyEvent event) {

        // Only key-down events are filtered; key-up events, and all events while the flag is off,
        // go straight to the base class.
        if (this.disableLeftRight && event.getAction() == KeyEvent.ACTION_DOWN) {
            final int keyCode = event.getKeyCode();
            boolean handled = false;
            View view = null;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                final int direction = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? FOCUS_RIGHT : FOCUS_LEFT;
                view = this.findFocus();
                // Only a focused descendant of this pager is kept as the search origin
                resolveFocus: {
                    if (view != this) {
                        if (view != null) {
                            StringBuilder sb = null;
                            Object parent = view.getParent();
                            // Climbs the parents until it meets this pager, which marks a
                            // descendant, or a parent that is not a ViewGroup, which ends without
                            // a match.
                            while (true) {
                                int isDescendant;
                                if (parent instanceof ViewGroup) {
                                    if (parent == this) {
                                        isDescendant = 1;
                                    } else {
                                        parent = ((ViewParent) parent).getParent();
                                        continue;
                                    }
                                } else {
                                    isDescendant = 0;
                                }
                                if (isDescendant != 0) {
                                    break resolveFocus;
                                }
                                sb = new StringBuilder();
                                sb.append(view.getClass().getSimpleName());
                                for (ViewParent ancestor = view.getParent(); ancestor instanceof ViewGroup; ancestor = ancestor.getParent()) {
                                    sb.append(" => ").append(ancestor.getClass().getSimpleName());
                                }
                                break;
                            }
                        }
                    }
                    view = null;
                }
                final View nextFocus = FocusFinder.getInstance().findNextFocus(this, view, direction);
                if (nextFocus != null && nextFocus != view) {
                    if (direction == FOCUS_LEFT) {
                        // Each left is read at once because both calls write into the same
                        // focusRect. Example: the focused child is at left 300 and the candidate
                        // at left 500. Pressing left gives 500 >= 300, so the press is consumed
                        // and the page stays; a candidate at 100 lets the base class move focus.
                        final int nextLeft = this.computeChildRect(this.focusRect, nextFocus).left;
                        final int currentLeft = this.computeChildRect(this.focusRect, view).left;
                        // With no focused descendant, view is null, handled stays false and the
                        // press reaches the base class.
                        if (view != null && nextLeft >= currentLeft) {
                            handled = true;
                        }
                    } else if (direction == FOCUS_RIGHT) {
                        final int nextLeft = this.computeChildRect(this.focusRect, nextFocus).left;
                        final int currentLeft = this.computeChildRect(this.focusRect, view).left;
                        if (view != null && nextLeft <= currentLeft) {
                            handled = true;
                        }
                    }
                } else if (direction == FOCUS_LEFT || direction == FOCUS_BACKWARD || direction == FOCUS_RIGHT || direction == FOCUS_FORWARD) {
                    // No candidate, or the candidate is the focused view itself; direction is
                    // always left or right here, so the press is consumed.
                    handled = true;
                }
            }
            if (handled) {
                return true;
            }
        }
        return super.executeKeyEvent(event);
    }

    /**
     * Fills the rect with the child's bounds, adding the bounds of every parent
     * up to this pager. A null child gives an empty rect.
     */
    private Rect computeChildRect(final Rect outRect, final View child) {
        Rect result;
        if (outRect == null) {
            result = new Rect();
        } else {
            result = outRect;
        }
        if (child == null) {
            result.set(0, 0, 0, 0);
        } else {
            // Starts from the child's bounds in its parent and adds each ancestor's offsets up to
            // this pager or the first non-ViewGroup parent. For example, a child at left 20 in a
            // container at left 400 gives left 420.
            result.left = child.getLeft();
            result.right = child.getRight();
            result.top = child.getTop();
            result.bottom = child.getBottom();
            ViewParent parent = child.getParent();
            while (parent instanceof ViewGroup && (ViewGroup) parent != this) {
                final ViewGroup group = (ViewGroup) parent;
                result.left += group.getLeft();
                result.right += group.getRight();
                result.top += group.getTop();
                result.bottom += group.getBottom();
                parent = group.getParent();
            }
        }
        return result;
    }

    // Exceptions thrown by the base implementation are swallowed.
    @Override
    public final void computeScroll() {

        try {
            super.computeScroll();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Never intercepts, so touch drags reach the child views and never start a page swipe.
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Never consumes touch either, so the pager itself cannot be dragged.
        return false;
    }
}

/*
 * Draws a sliding row of page titles for a ViewPager it listens to. onPageScrolled feeds
 * currentPage and pageOffset, onDraw places up to four titles from them and highlights whichever
 * is nearer the centre, and onTouchEvent turns taps on the outer thirds into page changes. Pager
 * callbacks are forwarded to one optional extra listener, so a screen can still follow page
 * changes while this view is the pager's listener.
 */
package de.zenrotec.dreamepg.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Title strip above a ViewPager: the current page's title in the middle (selected colour, with an
 * underline), its neighbours' titles at the sides. A tap on a side title moves the pager there.
 * Taps are ignored while the pager is dragged (navigationLocked); screens clear the lock when they
 * start or restore, since a recreated view may never get the pager's idle callback.
 */
public class CustomTitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * Public so screens can reset it; onPageScrollStateChanged sets it true only while dragging.
     */
    public boolean navigationLocked = false;

    private ViewPager viewPager = null;
    private ViewPager.OnPageChangeListener listener = null;
    private int currentPage = 0;
    private float pageOffset = 0;
    private int selectedColor = Color.WHITE;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final float padding;

    public CustomTitlePageIndicator(Context context) {
        this(context, null);
    }

    public CustomTitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.LTGRAY);
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager == pager) {
            return;
        }
        // Detaches from the old pager first so it stops sending callbacks here; passing null only
        // detaches.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            currentPage = viewPager.getCurrentItem();
        }
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        // Also set here directly, so the title row is right even when no pager is attached.
        currentPage = item;
        invalidate();
    }

    public void setCustomSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    private CharSequence getTitle(int position) {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        // Null marks a slot outside the pages, which onDraw skips; a page without a title gives an
        // empty string, so its slot is still drawn.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return null;
        }
        CharSequence title = adapter.getPageTitle(position);
        return title != null ? title : "";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Text size plus three paddings: at a density of 1 and normal font scale, 15 + 3 × 10 = 45
        // px.
        int height = (int) (textPaint.getTextSize() + 3 * padding);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float y = padding + textPaint.getTextSize();
        // Titles sit half a width apart and slide with the scroll; with a width of 1000 px and
        // offset 0.4, shift is -200, so the current title is at 300 and the next at 800.
        float shift = -pageOffset * width / 2;
        // i runs up to 2 because, while scrolling, the page after next can reach the right edge.
        for (int i = -1; i <= 2; i++) {
            CharSequence title = getTitle(currentPage + i);
            if (title == null) {
                continue;
            }
            float x = width / 2 + i * width / 2 + shift;
            // The highlight flips at the halfway point: at offset 0.5 the current title is
            // selected, at 0.6 the next one.
            boolean selected = (i == 0 && pageOffset <= 0.5f) || (i == 1 && pageOffset > 0.5f);
            textPaint.setColor(selected ? selectedColor : Color.LTGRAY);
            textPaint.setFakeBoldText(selected);
            String text = title.toString();
            float maxWidth = width / 2 - padding;
            if (textPaint.measureText(text) > maxWidth) {
                // breakText counts the characters that fit; one is dropped to make room for the
                // ellipsis.
                int count = textPaint.breakText(text, true, maxWidth, null);
                text = text.substring(0, Math.max(0, count - 1)) + "\u2026";
            }
            canvas.drawText(text, x, y, textPaint);
        }
        linePaint.setColor(selectedColor);
        // The underline spans the middle half, inset by half the stroke so it is not clipped at
        // the bottom.
        canvas.drawLine(width / 4, getHeight() - linePaint.getStrokeWidth() / 2, width * 3 / 4, getHeight() - linePaint.getStrokeWidth() / 2, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewPager == null || navigationLocked || viewPager.getAdapter() == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Down is consumed so this view receives the matching up event.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Tap zones: the left third goes back, the right third forward, and the middle does
            // nothing; e.g. with a width of 900 px, a tap at 700 moves to the next page unless
            // already on the last.
            float third = getWidth() / 3f;
            if (event.getX() < third && currentPage > 0) {
                viewPager.setCurrentItem(currentPage - 1);
            } else if (event.getX() > 2 * third && currentPage < viewPager.getAdapter().getCount() - 1) {
                viewPager.setCurrentItem(currentPage + 1);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the leftmost visible page, and positionOffset is how far the next page has
        // come in, from 0 to just under 1.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        pageOffset = 0;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        navigationLocked = state == ViewPager.SCROLL_STATE_DRAGGING;
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}

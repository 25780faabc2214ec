package floating.window.base.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the floating-window library's window (not served): the frame of one floating
 * window, holding the window's body; its size is the window's size.
 */
public class PlayerWindow extends FrameLayout {

    public PlayerWindow(Context context) {
        super(context);
    }
}

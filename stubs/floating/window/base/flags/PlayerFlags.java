package floating.window.base.flags;

/**
 * Stand-in for the floating-window library's window flags (not served): bits that a window
 * service returns from getWindowFlags() to say how its floating window behaves.
 */
public final class PlayerFlags {
    /** No title bar or frame: the window body only. */
    public static final int FLAG_DECORATION_NONE = 1;
    /** Dragging the body moves the window. */
    public static final int FLAG_MOVABLE = 1 << 1;
    /** The window can be resized. */
    public static final int FLAG_RESIZABLE = 1 << 2;
    /** The window is kept inside the screen. */
    public static final int FLAG_KEEP_ON_SCREEN = 1 << 3;
    /** A touch brings the window in front of the others. */
    public static final int FLAG_BRING_TO_FRONT = 1 << 4;
    /** The back key closes the window. */
    public static final int FLAG_CLOSE_ON_BACK = 1 << 5;
    /** Two fingers resize the window. */
    public static final int FLAG_PINCH_RESIZE = 1 << 6;
    /** The window is not shown (playback goes on). */
    public static final int FLAG_INVISIBLE = 1 << 7;

    private PlayerFlags() {}
}

package Menu;

/**
 * Whether the touch pointer is down. GameView sets it in pointerPressed and clears it in
 * pointerReleased; while it is set, items draw no arrow beside their label.
 */
public class PointerState {

    /**
     * Static, so one flag is shared by every item and screen.
     */
    public static boolean pressed = false;

    public static boolean isPressed() {
        return pressed;
    }
}

/*
 * Carries two flags: whether the bottom bar shows, and whether the content goes full screen.
 */
package event;

public class BottomBarControlEvent {
    public final boolean show;
    public final boolean fullScreen;

    public BottomBarControlEvent(boolean show, boolean fullScreen) {
        this.show = show;
        this.fullScreen = fullScreen;
    }
}

package bus;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's one event bus.
 */
public class EventBusHelper {
    public static EventBus getDefault() {
        return EventBus.getDefault();
    }
}

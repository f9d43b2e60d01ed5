/*
 * Has no fields; the event's type alone is the signal.
 */
package event;

public class TokenRefreshEvent {
}

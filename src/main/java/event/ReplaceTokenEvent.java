/*
 * Carries the stored token that is to be swapped at the backend.
 */
package event;

public class ReplaceTokenEvent {
    public final String token;

    public ReplaceTokenEvent(String token) {
        this.token = token;
    }
}

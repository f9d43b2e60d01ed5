/*
 * Posted by the login screen, with true, once the new user id is stored.
 */
package webevent;

public class LoginSuccessEvent {
    public final boolean success;

    public LoginSuccessEvent(boolean success) {
        this.success = success;
    }
}

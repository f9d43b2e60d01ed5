/*
 * Carries whether the billing call reported the VIP purchase as paid.
 */
package pay;

public class VipPayResultEvent {
    public final boolean success;

    public VipPayResultEvent(boolean success) {
        this.success = success;
    }
}

package billing;

/**
 * Stand-in for the billing service, which can't be had here. It answers unpaid; only a test's own
 * call to answerPaidForTest makes it answer paid.
 */
public class BillingService {
    private static boolean answerPaid;

    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /** Whether the popup was paid for. */
    public static boolean pay(int popupId) {
        return answerPaid;
    }
}

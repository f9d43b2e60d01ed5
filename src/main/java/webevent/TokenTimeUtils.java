package webevent;

public class TokenTimeUtils {
    /** True when more than the given hours have passed since tokenTime, in seconds. */
    public static boolean isOverHours(int tokenTime, double hours) {
        return System.currentTimeMillis() / 1000 - tokenTime > hours * 3600;
    }
}

/*
 * Reports a throwable by logging it at error level, with its stack trace, under the CrashReporter
 * tag.
 */
package crash;

import android.util.Log;

public class CrashReporter {
    public static void report(Throwable throwable) {
        Log.e("CrashReporter", "report: " + throwable, throwable);
    }
}

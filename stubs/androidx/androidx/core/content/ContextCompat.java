/*
 * Stand-in for androidx.core's ContextCompat, which no reachable registry serves: only the member
 * that cgatead calls, on the framework's own permission check.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    /**
     * Null permission isn't rejected; androidx throws.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

/*
 * Static helpers that check and request a single runtime permission for the activity Unity
 * currently shows. requestPermission asks the system only when hasPermission reports the
 * permission missing, and it uses request code 0, so the result arrives in that activity's
 * onRequestPermissionsResult.
 */
package syronor.hitpoint.permission_lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {
    public static void requestPermission(String _permissionName) {
        Activity m_act = UnityPlayer.currentActivity;
        if (!hasPermission(_permissionName)) {
            m_act.requestPermissions(new String[]{_permissionName}, 0);
        }
    }

    public static boolean hasPermission(String _permissionName) {
        Activity m_act = UnityPlayer.currentActivity;
        // Before API 23 permissions are granted at install time, so the check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        Context m_context = m_act.getApplicationContext();
        // Any result other than PERMISSION_GRANTED counts as not granted.
        if (m_context.checkCallingOrSelfPermission(_permissionName) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }
}

/*
 * Extends the Unity player activity so that Java code can report the outcome of a runtime
 * permission request to a named Unity game object. The game first registers the object and its two
 * callback method names with setPermissionMethod. When a request with code 0 completes, one of
 * those methods is invoked through UnitySendMessage with an empty argument.
 */
package syronor.hitpoint.override_lib;

import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class OverrideActivity extends UnityPlayerActivity {
    String permissionNotPremit = "";
    String permissionObject = "";
    String permissionOnPremit = "";

    public int GetAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public void setPermissionMethod(String _object, String _onPremit, String _notPremit) {
        this.permissionObject = _object;
        this.permissionOnPremit = _onPremit;
        this.permissionNotPremit = _notPremit;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 is handled, which is the code PermissionManager.requestPermission
        // uses; any other code is ignored.
        switch (requestCode) {
            case 0:
                // An empty grantResults, which the system returns when the request is cancelled,
                // is reported as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage(this.permissionObject, this.permissionOnPremit, "");
                    return;
                } else {
                    UnityPlayer.UnitySendMessage(this.permissionObject, this.permissionNotPremit, "");
                    return;
                }
            default:
                return;
        }
    }
}

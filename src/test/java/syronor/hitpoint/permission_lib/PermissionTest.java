/*
 * Tests PermissionManager and OverrideActivity's result callback. A request for a permission not
 * held reaches the activity with request code 0. Once setPermissionMethod names an object and two
 * methods, a result for code 0 is sent to Unity and logged under "Unity" as Object.Method(""). A
 * grant calls the first method, a denial or an empty result calls the second, and a result with
 * another code sends nothing.
 */
package syronor.hitpoint.permission_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import syronor.hitpoint.override_lib.OverrideActivity;

/** Permission requests from Unity on the game's activity, answered back to Unity. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Null when nothing was sent to Unity; otherwise the newest message, since the log keeps call
     * order.
     */
    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void requestAsksUntilGrantedAndAnswerReachesUnity() {
        OverrideActivity game = Robolectric.buildActivity(OverrideActivity.class).setup().get();
        // Robolectric grants no permissions by default, so the first check is false.
        assertFalse(PermissionManager.hasPermission(CAMERA));
        PermissionManager.requestPermission(CAMERA);
        // The request is expected on the activity just built, even though PermissionManager is not
        // given it.
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertArrayEquals(new String[]{CAMERA}, asked.requestedPermissions);

        game.setPermissionMethod("Permissions", "OnPermit", "OnRefuse");
        game.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The empty string in the parentheses is the argument the callback sends.
        assertEquals("Permissions.OnPermit(\"\")", lastUnityMessage());

        // After a real grant, asking again makes no new request, so the last recorded request is
        // still the same object.
        shadowOf(game.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionManager.hasPermission(CAMERA));
        PermissionManager.requestPermission(CAMERA);
        assertSame(asked, shadowOf(game).getLastRequestedPermission());
    }

    @Test
    public void refusedOrEmptyAnswerReachesUnityAsNotPermittedAndOtherCodesAreIgnored() {
        OverrideActivity game = Robolectric.buildActivity(OverrideActivity.class).setup().get();
        game.setPermissionMethod("Permissions", "OnPermit", "OnRefuse");
        game.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions.OnRefuse(\"\")", lastUnityMessage());
        // Cleared between cases so that each assertion sees only the message its own call
        // produced.
        ShadowLog.clear();
        // Empty arrays, which Android delivers when a request is interrupted, count as refused.
        game.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals("Permissions.OnRefuse(\"\")", lastUnityMessage());
        ShadowLog.clear();
        // Code 1 differs from the code requestPermission uses, so even a grant sends nothing.
        game.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(null, lastUnityMessage());
    }
}

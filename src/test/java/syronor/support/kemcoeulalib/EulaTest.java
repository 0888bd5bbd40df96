/*
 * Tests the EULA library through FullscreenActivity, a sample screen with two buttons and a label,
 * holding AsyncTask work so the fetch runs only when a test allows it. The first button is
 * expected to store version 1 at once, and a newer version after the held fetch. The second button
 * opens a consent dialog only while a new version waits for agreement. EulaActivity, started from
 * the intent showEula fires, shows one language's section and returns to the caller on close or
 * back. It ends the process when the app's certificate differs from the expected one.
 */
package syronor.support.kemcoeulalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

/** The EULA jobs, run from the sample program; the EULA service is the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {
    private final List<Runnable> held = new ArrayList<>();
    private FullscreenActivity sample;
    private ViewGroup layout;

    @Before
    public void startSample() {
        // Background work waits here until the test lets it run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        sample = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // android.R.id.content holds the inflated layout as child 0, whose children are, in order,
        // the two buttons and the label.
        layout = (ViewGroup) ((ViewGroup) sample.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void runHeldWork() {
        for (Runnable work : held) {
            work.run();
        }
        held.clear();
        // Idling the main looper delivers the results the finished tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        // A dialog button's click is handled through a message on the main looper, so idling is
        // needed before its effects, such as finishing or starting an activity, can be seen.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences stored() {
        // Mode 0 is MODE_PRIVATE.
        return sample.getSharedPreferences("SYRONOR_EULA", 0);
    }

    private TextView label() {
        return (TextView) layout.getChildAt(2);
    }

    @Test
    public void sampleShowsTwoButtonsAndRedLabelAndBackAsksBeforeFinishing() {
        assertEquals("EULA取得", ((Button) layout.getChildAt(0)).getText().toString());
        assertEquals("EULA表示", ((Button) layout.getChildAt(1)).getText().toString());
        assertEquals(Color.RED, label().getCurrentTextColor());

        // onKeyDown consumes back and asks before finishing instead of finishing at once.
        assertTrue(sample.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("終了しますか？", shadowOf(dialog).getMessage().toString());
        assertFalse(sample.isFinishing());
        // Only the positive button finishes the activity.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(sample.isFinishing());
    }

    @Test
    public void loadStoresBundledEulaThenTheServicesNewerOne() {
        // The click stores version 1 before any held work runs, so this part needs no network.
        layout.getChildAt(0).performClick();
        assertEquals("1", stored().getString("EULA_VER", ""));
        assertTrue(stored().getString("EULA_STRING", "").contains("第1版"));
        assertTrue(stored().getBoolean("EULA_VERUP_FLAG", false));
        assertEquals("1", label().getText().toString());

        // The flag is cleared by hand, so the check below shows that storing version 2 set it
        // again.
        stored().edit().putBoolean("EULA_VERUP_FLAG", false).commit();
        runHeldWork();
        assertEquals("2", stored().getString("EULA_VER", ""));
        assertTrue(stored().getString("EULA_STRING", "").contains("第2版"));
        // A new syronorEulaClass reads the same preferences, so EulaUpCheck sees the flag the
        // fetch left.
        assertTrue(new syronorEulaClass(sample).EulaUpCheck());
    }

    @Test
    public void storedNewerVersionIsKept() {
        // With version 5 stored before the fetch, the fetched version 2 seen above is lower, so
        // the stored text stays and no update is flagged.
        stored().edit().putString("EULA_VER", "5").putString("EULA_STRING", "kept\n").commit();
        syronorEulaClass eula = new syronorEulaClass(sample);
        runHeldWork();
        assertEquals("5", eula.EulaVerCheck());
        assertEquals("kept\n", stored().getString("EULA_STRING", ""));
        assertFalse(eula.EulaUpCheck());
    }

    @Test
    public void consentDialogOpensOnlyWhileNewEulaIsPending() {
        View show = layout.getChildAt(1);
        show.performClick();
        // No dialog opens before any EULA is loaded, since nothing is pending.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        layout.getChildAt(0).performClick();
        show.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button opens EulaActivity instead of accepting.
        click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        Intent started = shadowOf(sample).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), started.getComponent().getClassName());

        show.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button accepts: the pending flag is cleared and the dialog no longer opens.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(new syronorEulaClass(sample).EulaUpCheck());
        // reset drops the recorded dialog, so the null check below reflects only the next click.
        ShadowAlertDialog.reset();
        show.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private EulaActivity openEulaScreen() {
        EulaActivity.showEula(sample);
        Intent started = shadowOf(sample).getNextStartedActivity();
        return Robolectric.buildActivity(EulaActivity.class, started).setup().get();
    }

    private Button closeButton(EulaActivity screen) {
        // Ids come from the resources package's R class, not from this package.
        return (Button) screen.findViewById(syronor.hitpoint.tokeitou.resources.R.id.eula_bt_close);
    }

    private String shownPage(EulaActivity screen) {
        WebView web = (WebView) screen.findViewById(syronor.hitpoint.tokeitou.resources.R.id.eula_webview);
        // The page is loaded as a data string, so its HTML can be checked directly.
        return shadowOf(web).getLastLoadData().data;
    }

    @Test
    @Config(qualifiers = "ja")
    public void eulaScreenShowsJapaneseSectionAndCloseReturnsToCaller() {
        EulaActivity screen = openEulaScreen();
        assertTrue(shownPage(screen).contains("使用許諾契約書"));
        assertFalse(shownPage(screen).contains("End User"));
        assertEquals("閉じる", closeButton(screen).getText().toString());

        closeButton(screen).performClick();
        // Close starts the caller's class again and finishes the screen.
        assertEquals(FullscreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eulaScreenShowsEnglishSectionOtherwiseAndBackReturnsToCaller() {
        EulaActivity screen = openEulaScreen();
        assertTrue(shownPage(screen).contains("End User License Agreement"));
        assertFalse(shownPage(screen).contains("使用許諾"));
        // This only checks that the button label is not the Japanese one.
        assertFalse(closeButton(screen).getText().toString().equals("閉じる"));

        // Back behaves like close.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(FullscreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signatureCheckEndsTheProcessForAForeignCertificate() {
        // Changing the package's PackageInfo changes what the screen reads when it checks the
        // signature.
        PackageInfo info = shadowOf(sample.getPackageManager()).getInternalMutablePackageInfo(sample.getPackageName());
        info.signatures = new Signature[]{new Signature("3082035130820239a003020102020445e69799300d06092a864886f70d010105")};
        openEulaScreen();
        // ShadowProcess records killProcess instead of ending the JVM, so the first certificate is
        // shown to be accepted.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        info.signatures = new Signature[]{new Signature("308202a1")};
        openEulaScreen();
        // The second certificate is not accepted, so this process's pid is killed.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}

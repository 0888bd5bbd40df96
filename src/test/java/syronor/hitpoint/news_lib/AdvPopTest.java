/*
 * Tests the news and banner pop-up on OverrideActivity. Every AsyncTask goes into a list, so each
 * test chooses when the ad service's answer arrives. Once it runs, the answer is expected to store
 * a version under ADV_VER_KEY and set webHight. adv_view then shows a PopupWindow holding the
 * banner, the news icon and a panel; touching the panel's tab or the icon swaps which of the two
 * is visible and writes OPEN_FLAG. Other tests cover showing before the answer, malformed UPDATE
 * answers, banner size and locale image, and hiding and freeing.
 */
package syronor.hitpoint.news_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import syronor.hitpoint.override_lib.OverrideActivity;

/** The news and banner pop-up on the game's activity; the ad service is the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AdvPopTest {
    /**
     * The URL the panel's web view is expected to load after a successful answer.
     */
    private static final String PAGE = "http://www.game-maker.example/ad/news.html";
    /**
     * Tasks handed to the AsyncTask executor. They run only in runHeldWork, in the order they were
     * submitted.
     */
    private final List<Runnable> held = new ArrayList<>();
    private OverrideActivity game;

    @Before
    public void startGame() {
        // Background work waits here until the test lets it run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        game = Robolectric.buildActivity(OverrideActivity.class).setup().get();
    }

    /**
     * Runs the held tasks on the test thread. Idling the main looper afterwards delivers what they
     * post back, such as their results.
     */
    private void runHeldWork() {
        for (Runnable work : held) {
            work.run();
        }
        // Cleared so that a later call does not run the same tasks a second time.
        held.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the held work ask a server of this test's own, reached as the ad host's proxy, which answers reply. */
    private void runHeldWorkAnsweredBy(String reply) throws IOException {
        // Port 0 takes any free loopback port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same 200 reply, so the version request and any page request both see
        // it.
        server.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ProxySelector normal = ProxySelector.getDefault();
        // With this selector every HTTP request goes through this server as its proxy, so the
        // request for the ad host arrives here whatever host name it uses.
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
        try {
            runHeldWork();
        } finally {
            ProxySelector.setDefault(normal);
            server.stop(0);
        }
    }

    /** A pop-up that has had the ad service's answer. */
    private syronorAdvPop answered() {
        // The work the constructor queues is held until runHeldWork, so the answer is in before
        // the pop-up is returned.
        syronorAdvPop pop = new syronorAdvPop(game);
        runHeldWork();
        return pop;
    }

    private static PopupWindow shown() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The pop-up's views: 0 the banner, 1 the news icon, 2 the panel (close tab, then the page). */
    private static View part(int index) {
        // getLatestPopupWindow is the window most recently shown by the application, and it is
        // null before any is shown.
        return ((ViewGroup) shown().getContentView()).getChildAt(index);
    }

    private static WebView page() {
        // The panel's child 1 is a container whose child 1 is the WebView. If the pop-up's layout
        // changes child order, these casts fail with ClassCastException.
        return (WebView) ((ViewGroup) ((ViewGroup) part(2)).getChildAt(1)).getChildAt(1);
    }

    private static void touch(View view, int action) {
        // MotionEvent.obtain(downTime, eventTime, action, x, y, metaState) at the origin; only the
        // action differs between callers.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private SharedPreferences stored() {
        // Mode 0 is MODE_PRIVATE, and the file name must match the one the pop-up writes.
        return game.getSharedPreferences("SYRONOR_ADVER", 0);
    }

    @Test
    public void newsShowsPanelFoldsToIconAndOpensAgain() {
        syronorAdvPop pop = answered();
        assertEquals("3", stored().getString("ADV_VER_KEY", ""));
        // The version "3" and the height 150 must match what the ad service answers.
        assertEquals(150, pop.webHight);
        pop.adv_view();
        assertTrue(shown().isShowing());
        assertEquals(View.VISIBLE, part(2).getVisibility());
        assertEquals(View.GONE, part(1).getVisibility());
        assertEquals(PAGE, shadowOf(page()).getLastLoadedUrl());

        // ACTION_UP on the panel's first child, the tab, folds the panel. It goes GONE, the icon
        // shows, and OPEN_FLAG is written as false.
        touch(((ViewGroup) part(2)).getChildAt(0), MotionEvent.ACTION_UP);
        assertEquals(View.GONE, part(2).getVisibility());
        assertEquals(View.VISIBLE, part(1).getVisibility());
        assertFalse(stored().getBoolean("OPEN_FLAG", true));
        // The icon image is expected to have an intrinsic height of 100 pixels.
        assertEquals(100, ((ImageView) part(1)).getDrawable().getIntrinsicHeight());

        // The icon opens on ACTION_DOWN, while the tab acts on ACTION_UP.
        touch(part(1), MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, part(2).getVisibility());
        assertEquals(View.GONE, part(1).getVisibility());
        assertTrue(pop.reOpenFlag());
        assertTrue(stored().getBoolean("OPEN_FLAG", false));
    }

    @Test
    public void storedVersionGetsOkAndShowsFromStoredValuesInStoredState() {
        answered();
        // commit writes synchronously, so the next pop-up reads OPEN_FLAG as false at once.
        stored().edit().putBoolean("OPEN_FLAG", false).commit();

        // The second pop-up starts with a version and a folded state already stored. It is
        // expected not to clear the web view's cache and to open folded, with the icon showing and
        // the panel gone.
        syronorAdvPop again = answered();
        again.adv_view(40, 300);
        assertTrue(shown().isShowing());
        assertFalse(shadowOf(page()).wasClearCacheCalled());
        assertEquals(PAGE, shadowOf(page()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, part(1).getVisibility());
        assertEquals(View.GONE, part(2).getVisibility());
        // The pop-up's root view carries the WindowManager params, so x and y are where the window
        // was placed.
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) shown().getContentView().getRootView().getLayoutParams();
        assertEquals(40, at.x);
        // With the icon showing, y lands 100 above the requested point: adv_view(40, 300) gives x
        // 40 and y 200.
        assertEquals(300 - 100, at.y);
    }

    @Test
    public void newsAskedBeforeTheAnswerShowsOnceItComes() {
        syronorAdvPop pop = new syronorAdvPop(game);
        pop.adv_view();
        // Nothing shows while the answer is held. After runHeldWork, the earlier adv_view takes
        // effect without being called again.
        assertNull(shown());
        runHeldWork();
        assertTrue(shown().isShowing());
        assertEquals(PAGE, shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void updateWithoutHeightOrWithWordForHeightStoresAndShowsNothing() throws IOException {
        // Two malformed UPDATE answers: one lacks the height and page, the other has a word where
        // the height number goes.
        for (String reply : new String[]{"UPDATE,4", "UPDATE,4,tall,news.html"}) {
            syronorAdvPop pop = new syronorAdvPop(game);
            runHeldWorkAnsweredBy(reply);
            pop.adv_view();
            assertNull(shown());
            // Nothing stored and a height of 0 show the answer was dropped whole, not applied in
            // part.
            assertEquals("", stored().getString("ADV_VER_KEY", ""));
            assertEquals(0, pop.webHight);
        }
    }

    private ImageView bannerAt(int x, int y) {
        syronorAdvPop pop = new syronorAdvPop(game);
        pop.adv_bunner_view(x, y);
        // The default screen is 320x470: the banner spans its short side at 640:75.
        assertEquals(320, pop.getBannerSizeW());
        // The height 37 is 320 × 75 / 640 = 37.5 with the fraction dropped.
        assertEquals(37, pop.getBannerSizeH());
        assertEquals(320, shown().getWidth());
        assertEquals(37, shown().getHeight());
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) shown().getContentView().getRootView().getLayoutParams();
        // The banner is placed at exactly the requested point, unlike the news icon, whose y is
        // moved.
        assertEquals(x, at.x);
        assertEquals(y, at.y);
        return (ImageView) part(0);
    }

    @Test
    @Config(qualifiers = "ja")
    public void bannerShowsJapaneseImageAtPlace() {
        ImageView banner = bannerAt(10, 20);
        // getCreatedFromResId gives the resource the drawable was loaded from, so the image choice
        // is checked by id and not by pixels.
        assertEquals(R.drawable.kemcobanner, shadowOf(banner.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bannerShowsOtherImageOutsideJapanese() {
        ImageView banner = bannerAt(0, 50);
        // Without the ja qualifier the default locale is not Japanese, so the other banner image
        // is expected.
        assertEquals(R.drawable.kemcobanner_en, shadowOf(banner.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void offHidesAndFreeReleases() {
        syronorAdvPop pop = answered();
        pop.adv_view();
        PopupWindow window = shown();
        WebView web = page();
        // adv_view_off hides the window but keeps it, since the same PopupWindow object shows
        // again on the next adv_view.
        pop.adv_view_off();
        assertFalse(window.isShowing());

        pop.adv_view();
        assertTrue(window.isShowing());
        // freeAdvView hides the window, destroys the web view and clears the banner image. part(0)
        // still works because shown() keeps returning the last window.
        pop.freeAdvView();
        assertFalse(window.isShowing());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(((ImageView) part(0)).getDrawable());
    }
}

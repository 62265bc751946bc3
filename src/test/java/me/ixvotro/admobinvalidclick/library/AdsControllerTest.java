package me.ixvotro.admobinvalidclick.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsControllerTest {
    private static final List<String> IDS = Arrays.asList("ca-app-pub-1/1", "ca-app-pub-1/2", "ca-app-pub-1/3");
    /**
     * These are real framework activity classes, so the started intent can be read back. The tests
     * show that showing number 1 leads to the first name and number 2 to the second.
     */
    private static final List<String> NEXT = Arrays.asList("android.app.Activity", "android.app.ListActivity");
    /**
     * The number of seconds in 30 days, 2,592,000, long enough that a limit cannot lapse during a
     * test.
     */
    private static final int THIRTY_DAYS = 30 * 24 * 60 * 60;

    private Activity activity;
    private Button button;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so dialogs and views can
        // attach to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This button is passed to showInterstitial, and one test checks its enabled state while
        // an ad is pending.
        button = new Button(activity);
    }

    private AdsController.Builder builder() {
        return new AdsController.Builder(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RelativeLayout showBanner(AdsController controller) {
        // A loaded banner appears as a child of this layout, which lets the tests count ads by
        // child count.
        RelativeLayout layout = new RelativeLayout(activity);
        controller.showBanner(layout);
        idle();
        return layout;
    }

    private Dialog showInterstitial(AdsController controller, int showingActivityNumber) {
        // ShadowDialog keeps the latest dialog across calls. Comparing identities before and after
        // tells whether this call opened a new one, and null means no ad was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        controller.showInterstitial(button, showingActivityNumber);
        idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest == before ? null : latest;
    }

    private static void clickAd(Dialog dialog) {
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    private String nextStartedActivity() {
        // Robolectric hands out the started intents in order, removing each as it returns it, so
        // each call reads the next activity the controller launched.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void builderDefaultsShowAnInterstitialThenMoveOnWithin90s() {
        // With only ids and names set, the first call shows an ad. A second call straight after
        // shows nothing and moves on to the first named activity, with no click limit set.
        AdsController controller = builder().setInterstitialIDList(IDS).setNextActivityName(NEXT).build();

        assertTrue(showInterstitial(controller, 1).isShowing());
        assertNull(showInterstitial(controller, 1));
        assertEquals("android.app.Activity", nextStartedActivity());
        assertFalse(controller.isInterstitialClickLimited());
    }

    @Test
    public void bannerLeavesAtSecondClickAndStaysLimitedForANewController() {
        // The sibling at index 0 checks that a limit removes only the ad view. Calling showBanner
        // again while a banner is shown does not add a second one, so the count stays at 2.
        AdsController controller = builder().setBannerIDList(IDS).setBannerDuration(THIRTY_DAYS).build();
        RelativeLayout layout = showBanner(controller);
        View sibling = new View(activity);
        layout.addView(sibling, 0);
        controller.showBanner(layout);
        assertEquals(2, layout.getChildCount());

        // With default settings the first click leaves the banner in place, and the second click
        // removes it and sets the limit.
        layout.getChildAt(1).performClick();
        assertEquals(2, layout.getChildCount());
        assertFalse(controller.isBannerClickLimited());
        layout.getChildAt(1).performClick();
        assertEquals(1, layout.getChildCount());
        assertSame(sibling, layout.getChildAt(0));
        assertTrue(controller.isBannerClickLimited());

        // A controller built afterwards for the same activity already reports the limit and adds
        // no banner.
        AdsController restarted = builder().setBannerIDList(IDS).setBannerDuration(THIRTY_DAYS).build();
        assertTrue(restarted.isBannerClickLimited());
        assertEquals(0, showBanner(restarted).getChildCount());
    }

    @Test
    public void interstitialClickLimitHoldsForANewController() {
        // With at most one click and no loading wait, a single click on the interstitial sets the
        // limit.
        AdsController controller = builder().setInterstitialIDList(IDS).setInterstitialMaxClick(1)
                .setInterstitialDuration(THIRTY_DAYS).setLoadingTimer(0).setNextActivityName(NEXT).build();
        clickAd(showInterstitial(controller, 1));
        assertTrue(controller.isInterstitialClickLimited());

        AdsController restarted = builder().setInterstitialIDList(IDS).setInterstitialMaxClick(1)
                .setInterstitialDuration(THIRTY_DAYS).setLoadingTimer(0).setNextActivityName(NEXT).build();
        assertTrue(restarted.isInterstitialClickLimited());
        // A limited new controller shows no ad and goes straight to the second name, since it was
        // called with number 2.
        assertNull(showInterstitial(restarted, 2));
        assertEquals("android.app.ListActivity", nextStartedActivity());
    }

    @Test
    public void closingTheInterstitialStartsTheNamedActivity() {
        AdsController controller = builder().setInterstitialIDList(IDS).setNextActivityName(NEXT).build();
        showInterstitial(controller, 2).dismiss();
        idle();
        assertEquals("android.app.ListActivity", nextStartedActivity());
    }

    @Test
    public void tooSoonWithProgressBarWaitsThenShowsTheAd() throws InterruptedException {
        // With a loading timer of 1 and the progress bar on, a call made too soon after a closed
        // ad shows nothing at first. Instead it shows a countdown toast and disables the button.
        AdsController controller = builder().setInterstitialIDList(IDS).setLoadingTimer(1)
                .setShowProgressBar(true).build();
        showInterstitial(controller, 1).dismiss();
        idle();

        assertNull(showInterstitial(controller, 1));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("An ad will be showing after \\d+s"));
        assertFalse(button.isEnabled());

        // The wait advances both wall-clock time and the paused looper's clock by one second
        // before idling. After that the button is enabled again and the delayed ad is showing.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        assertTrue(button.isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serverSettingsReplaceTheBuildersAndLoadTheBanner() throws Exception {
        // The builder sets no banner ids, so the banner must come from the served list, cut by
        // toList to its first three ids, with bannerMaxNum 1 so one click sets the limit.
        HttpServer server = serve("{\"bannerIdLists\": [\"ca-app-pub-1/1\", \"ca-app-pub-1/2\", \"ca-app-pub-1/3\", \"bad\"],"
                + " \"interIdLists\": [], \"nextActivitiesName\": [], \"limitAdmobBannerClicks\": true,"
                + " \"limitAdmobInterClicks\": false, \"interMaxNum\": 2, \"bannerMaxNum\": 1, \"interTimer\": 0,"
                + " \"bannerTimer\": 60, \"testAds\": false, \"loadingTimer\": 90, \"showProgressBar\": false,"
                + " \"autoMoveActivities\": true}");
        try {
            AdsController controller = builder().setServerURL(url(server)).build();
            RelativeLayout layout = showBanner(controller);
            assertEquals(1, layout.getChildCount());
            layout.getChildAt(0).performClick();
            assertTrue(controller.isBannerClickLimited());
            controller.showBanner(layout);
            assertEquals(0, layout.getChildCount());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void clickLimitsLiftAfterTheirDurationOrWhenSwitchedOff() {
        // A duration of 0 lets the limit lapse at once, and switching the limit off stops clicks
        // from counting. In both cases the click removes the banner, but the next showBanner adds
        // it back.
        for (AdsController.Builder banner : Arrays.asList(builder().setBannerDuration(0), builder().setLimitAdmobBannerClicks(false))) {
            AdsController controller = banner.setBannerIDList(IDS).setBannerMaxClick(1).build();
            RelativeLayout layout = showBanner(controller);
            layout.getChildAt(0).performClick();
            assertEquals(0, layout.getChildCount());
            controller.showBanner(layout);
            assertEquals(1, layout.getChildCount());
        }
        for (AdsController.Builder inter : Arrays.asList(builder().setInterstitialDuration(0), builder().setLimitAdmobInterClicks(false))) {
            // A loading timer of 0 keeps the second call from being held back, so it shows a fresh
            // dialog after the click.
            AdsController controller = inter.setInterstitialIDList(IDS).setInterstitialMaxClick(1).setLoadingTimer(0).build();
            clickAd(showInterstitial(controller, 1));
            assertTrue(showInterstitial(controller, 1).isShowing());
        }
    }

    @Test
    public void anIdThatFailsToLoadShowsNothingUnlessTestAdsAreOn() {
        List<String> bad = Collections.singletonList("bad");
        assertEquals(0, showBanner(builder().setBannerIDList(bad).build()).getChildCount());
        assertEquals(1, showBanner(builder().setBannerIDList(bad).setTestAds(true).build()).getChildCount());
        assertTrue(showInterstitial(builder().setInterstitialIDList(bad).setTestAds(true).build(), 1).isShowing());
    }

    @Test
    public void movesOnWhenTheAdFailsToLoadOrTooSoonAndToastsWithoutNamesOrIds() {
        // A failed load shows no dialog and moves on to the second name, matching the number 2
        // passed in.
        AdsController failing = builder().setInterstitialIDList(Collections.singletonList("bad")).setNextActivityName(NEXT).build();
        assertNull(showInterstitial(failing, 2));
        assertEquals("android.app.ListActivity", nextStartedActivity());

        AdsController noNames = builder().setInterstitialIDList(IDS).build();
        // Without activity names, closing the ad and a call made too soon each show this toast
        // instead of starting an activity.
        showInterstitial(noNames, 1).dismiss();
        idle();
        assertEquals("No Interstitial Ids is available", ShadowToast.getTextOfLatestToast());
        // Clearing the recorded toasts ensures the next assertion sees only a toast from the
        // following call.
        ShadowToast.reset();
        assertNull(showInterstitial(noNames, 1));
        assertEquals("No Interstitial Ids is available", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A controller with names but no interstitial ids shows the same toast and no dialog.
        assertNull(showInterstitial(builder().setNextActivityName(NEXT).build(), 1));
        assertEquals("No Interstitial Ids is available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsStayWhenTheFetchFailsOrTheJsonDoesNotParse() throws Exception {
        // Going through serve() also sets the direct executor, and stopping the server at once
        // leaves a URL whose connection is refused, so doInBackground returns null.
        HttpServer stopped = serve("");
        stopped.stop(0);
        // This JSON lacks "bannerIdLists", so parsing throws before onAdResult and even the keys
        // it does contain are not applied.
        HttpServer server = serve("{\"bannerMaxNum\": 5, \"limitAdmobBannerClicks\": false}");
        try {
            for (String url : Arrays.asList(url(stopped), url(server))) {
                AdsController controller = builder().setServerURL(url).setBannerIDList(IDS).setBannerMaxClick(1)
                        .setBannerDuration(0).build();
                RelativeLayout layout = showBanner(controller);
                // In both cases the builder's limit of one click and zero duration still apply, so
                // this first click removes the banner.
                layout.getChildAt(0).performClick();
                assertEquals(0, layout.getChildCount());
            }
        } finally {
            server.stop(0);
        }
    }

    private static HttpServer serve(String json) throws Exception {
        // the settings fetch of the next build() then runs at once, on this thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 uses the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Context "/" matches every path and always answers 200 with the given JSON.
        server.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        // The "/settings.json" path is only for show, since the handler registered on "/" answers
        // any path.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/settings.json";
    }
}

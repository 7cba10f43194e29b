/*
 * Exercises each public UnityAndroidUtils call against a Robolectric activity placed in
 * UnityPlayer.currentActivity. Installs are faked through the shadow package manager, and the feed
 * and banners are served over HTTP by a local FeedServer. AsyncTask work is held in a
 * PausedExecutorService, so requestBanner can run it, then drain the main looper, then read the
 * started activity, always in that order. tearDown stops the server and the executor after each
 * test.
 */
package ru.selletix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import feed.FeedServer;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UnityAndroidUtilsTest {

    /**
     * These bytes are only compared byte for byte with the intent extra and are never decoded as
     * an image.
     */
    private static final byte[] BANNER = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private Activity activity;
    private FeedServer server;
    private PausedExecutorService executor;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        server = new FeedServer();
        executor = new PausedExecutorService();
        // Overridden before each test, so every AsyncTask waits until executor.runAll() is called.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void tearDown() {
        server.close();
        executor.shutdownNow();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Goes through UnityPlayer.currentActivity, so it only works after setUp has assigned that
        // field.
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).installPackage(info);
    }

    private Intent requestBanner(String feedUrl) {
        UnityAndroidUtils.startAdMyAppsRequest(feedUrl);
        // runAll finishes the background work first, and idle then delivers its result on the main
        // thread; idling first would find nothing posted yet.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when no activity was started, and removes the intent when there is one, so
        // repeated calls do not see it twice.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Every call overwrites the same /feed.json path, so the latest feed wins. status lets a test
     * serve an error code with an otherwise valid body.
     */
    private String serveFeed(int status, String... apps) {
        String json = "{\"android\": {\"apps\": [" + String.join(",", apps) + "]}}";
        return server.serve("/feed.json", status, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * For example, app(true, "a", "u") gives {"enable": true, "package": "a", "banner": "u"}.
     */
    private static String app(boolean enable, String packageName, String banner) {
        return "{\"enable\": " + enable + ", \"package\": \"" + packageName + "\", \"banner\": \"" + banner + "\"}";
    }

    @Test
    public void isInstalledApplicationMatchesTheExactPackage() {
        install("com.example.game");

        assertTrue(UnityAndroidUtils.isInstalledApplication("com.example.game"));
        assertFalse(UnityAndroidUtils.isInstalledApplication("com.example.other"));
        // Only the letter case differs here, so the match must be exact and case-sensitive.
        assertFalse(UnityAndroidUtils.isInstalledApplication("com.example.GAME"));
    }

    @Test
    public void openInGooglePlayOpensTheMarketLink() {
        UnityAndroidUtils.openInGooglePlay("com.example.game");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.game", intent.getDataString());
    }

    @Test
    public void openInGooglePlayFallsBackToTheWebPageWithoutAStore() {
        String web = "https://play.google.com/store/apps/details?id=com.example.game";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // checkActivities(true) makes startActivity throw when no activity resolves an intent.
        // Only the web URL has a resolver here, so the market link fails and the web fallback is
        // what gets recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        UnityAndroidUtils.openInGooglePlay("com.example.game");

        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void showSimpleAlertShowsADialogThatOnlyOkCloses() {
        UnityAndroidUtils.showSimpleAlert("Saved", "Your progress is saved.");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saved", shadowOf(dialog).getTitle().toString());
        assertEquals("Your progress is saved.", shadowOf(dialog).getMessage().toString());
        // With both of these false, neither back nor a tap outside dismisses the dialog, which
        // leaves OK as the only way to close it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
    }

    @Test
    public void getLanguageFollowsTheDefaultLocale() {
        Locale before = Locale.getDefault();
        try {
            // The default locale is restored in finally, so other tests keep their own default.
            Locale.setDefault(Locale.FRANCE);
            assertEquals("fr", UnityAndroidUtils.getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void startAdMyAppsRequestShowsTheFirstEnabledAppThatIsNotInstalled() {
        install("com.example.installed");
        String banner = server.serve("/banner.png", 200, BANNER);
        String feed = serveFeed(200, app(false, "com.example.disabled", banner),
                app(true, "com.example.installed", banner), app(true, "com.example.third", banner));

        // Trace: com.example.disabled is skipped because enable is false, com.example.installed is
        // skipped because it is installed, and com.example.third is the first entry left.
        Intent intent = requestBanner(feed);

        assertEquals(BannerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.third", intent.getStringExtra("app_package"));
        assertArrayEquals(BANNER, intent.getByteArrayExtra("banner"));
    }

    @Test
    public void startAdMyAppsRequestShowsNothingWithoutTheFeedOrTheBanner() {
        String missingBanner = server.serve("/missing.png", 404, new byte[0]);
        // The banner answers 404, so no activity starts even though the feed itself answers 200.
        assertNull(requestBanner(serveFeed(200, app(true, "com.example.game", missingBanner))));

        String banner = server.serve("/banner.png", 200, BANNER);
        // This serve replaces the earlier /feed.json answer with status 500, so no activity starts
        // even though the banner would answer 200.
        assertNull(requestBanner(serveFeed(500, app(true, "com.example.game", banner))));
    }
}

// Plays the part of the Unity game that loads the plug-in. It makes the game's activity, hands it
// over as Unity does (UnityPlayer.currentActivity), and calls each of the plug-in's methods as a game's
// C# script would, printing what came back. Android runs under Robolectric; the feed comes from stubs/feed.
// Run it with: mvn -q test -Dtest=UnityGameExample
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import feed.FeedServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.selletix.utils.BannerActivity;
import ru.selletix.utils.UnityAndroidUtils;

@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() throws Exception {
        // setup() drives the activity through create, start and resume, so it is a live context
        // before any plug-in call runs.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Every check below reads started activities and dialogs from this same activity, so it
        // has to be the one placed in UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = game;
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        // The package is registered only with Robolectric's package manager, so
        // "com.example.installed" counts as installed and "com.example.missing" does not.
        shadowOf(game.getPackageManager()).installPackage(installed);

        System.out.println("getLanguage() -> " + UnityAndroidUtils.getLanguage());
        System.out.println("isInstalledApplication(\"com.example.installed\") -> "
                + UnityAndroidUtils.isInstalledApplication("com.example.installed"));
        System.out.println("isInstalledApplication(\"com.example.missing\") -> "
                + UnityAndroidUtils.isInstalledApplication("com.example.missing"));

        UnityAndroidUtils.openInGooglePlay("com.example.missing");
        System.out.println("openInGooglePlay(\"com.example.missing\") opened "
                + shadowOf(game).getNextStartedActivity().getDataString());

        UnityAndroidUtils.showSimpleAlert("Level complete", "You found all the stars!");
        // getLatestAlertDialog gives the most recent dialog created in this run, which here is the
        // one from showSimpleAlert.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        System.out.println("showSimpleAlert showed \"" + dialog.getTitle() + "\": \"" + dialog.getMessage() + "\"");

        // AsyncTask work waits in this paused executor and runs only when runAll is called, so the
        // request below stays inert until then.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // A real PNG from the project's resources is served as both banners so that BannerActivity
        // can actually decode it.
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable-xhdpi/ic_close_black_36dp.png"));
        try (FeedServer server = new FeedServer()) {
            // The installed app comes first and is passed over, so com.example.missing is the app
            // whose banner should be shown.
            String feed = "{\"android\": {\"apps\": ["
                    + "{\"enable\": true, \"package\": \"com.example.installed\", \"banner\": \""
                    + server.serve("/installed.png", 200, image) + "\"},"
                    + "{\"enable\": true, \"package\": \"com.example.missing\", \"banner\": \""
                    + server.serve("/missing.png", 200, image) + "\"}]}}";
            String url = server.serve("/feed.json", 200, feed.getBytes("UTF-8"));

            UnityAndroidUtils.startAdMyAppsRequest(url);
            // The order matters: runAll does the background work, then idling the main looper
            // delivers its result, and only then is the banner activity started.
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(game).getNextStartedActivity();
            System.out.println("startAdMyAppsRequest(\"" + url + "\") started "
                    + started.getComponent().getShortClassName() + " for " + started.getStringExtra("app_package")
                    + " with a banner of " + started.getByteArrayExtra("banner").length + " bytes");

            // Building BannerActivity from the recorded intent gives it the same "banner" and
            // "app_package" extras the plug-in put there.
            BannerActivity banner = Robolectric.buildActivity(BannerActivity.class, started).setup().get();
            // The content frame's first child is the FrameLayout set in onCreate, and that
            // layout's first child is the banner image (the close button is second).
            ViewGroup content = banner.findViewById(android.R.id.content);
            ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
            System.out.println("a tap on the banner opened " + shadowOf(game).getNextStartedActivity().getDataString()
                    + (banner.isFinishing() ? " and closed it" : ""));
        } finally {
            // The executor is shut down in finally so that a failed step leaves no held tasks
            // behind.
            executor.shutdownNow();
        }
    }
}

/*
 * Checks BannerActivity built from an intent that carries a real PNG and a package name. The tests
 * cover three things: the image and close icon appear; a tap on the banner opens the store page
 * and finishes the screen; the close button finishes it without starting anything. setUp finds
 * both views by their position in the view tree, so these tests rely on the banner being added
 * before the close button.
 */
package ru.selletix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BannerActivityTest {

    private Activity unityActivity;
    private BannerActivity banner;
    private ImageView bannerView;
    private ImageView closeButton;

    @Before
    public void setUp() throws Exception {
        unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The store intent is looked up on this activity rather than on the banner, so it must be
        // set before the banner is built.
        UnityPlayer.currentActivity = unityActivity;
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable-xhdpi/ic_close_black_36dp.png"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BannerActivity.class)
                .putExtra("banner", image)
                .putExtra("app_package", "com.example.game");
        banner = Robolectric.buildActivity(BannerActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) banner.findViewById(android.R.id.content)).getChildAt(0);
        bannerView = (ImageView) layout.getChildAt(0);
        // The cast to ImageView works because ImageButton extends ImageView.
        closeButton = (ImageView) layout.getChildAt(1);
    }

    @Test
    public void showsTheBannerImage() {
        BitmapDrawable shown = (BitmapDrawable) bannerView.getDrawable();
        // decodeByteArray applies no density scaling when given no options, so the bitmap keeps
        // the file's own pixel width.
        assertEquals(72, shown.getBitmap().getWidth());
        // getCreatedFromResId shows that the icon came from R.drawable.close_button, without
        // comparing pixels.
        assertEquals(R.drawable.close_button, shadowOf(closeButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTapOnTheBannerOpensTheStorePageAndCloses() {
        assertTrue(bannerView.performClick());

        Intent store = shadowOf(unityActivity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", store.getDataString());
        assertTrue(banner.isFinishing());
    }

    @Test
    public void theCloseButtonOnlyCloses() {
        // This is checked first so that the later assertTrue proves the click, not setup, finished
        // the activity.
        assertFalse(banner.isFinishing());
        assertTrue(closeButton.performClick());

        assertTrue(banner.isFinishing());
        // null means no activity at all was started, not even the store page.
        assertNull(shadowOf(unityActivity).getNextStartedActivity());
    }
}

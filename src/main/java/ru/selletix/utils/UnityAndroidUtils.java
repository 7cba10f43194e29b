/*
 * Lets a Unity game call Android features through static methods that use the current Unity
 * activity: checking installed packages, opening a store page, showing an alert, reading the
 * device language and starting a banner request. The banner flow runs in a background task. It
 * fetches a JSON list, picks the first enabled app that is not installed and downloads that app's
 * banner image. Then, on the main thread, it starts BannerActivity with the image bytes and the
 * package name. A failure anywhere along that path is printed and ends the flow without showing
 * anything.
 */
package ru.selletix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.unity3d.player.UnityPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class UnityAndroidUtils {

    /**
     * Milliseconds, applied separately to connecting and to reading in both HTTP helpers, so one
     * request can wait for up to about ten seconds.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Scans every installed application and compares package names exactly, returning false when
     * none matches. parseAppData also uses this to skip apps already on the device.
     */
    public static boolean isInstalledApplication(String packageName) {
        Activity activity = UnityPlayer.currentActivity;
        final PackageManager packageManager = activity.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static void openInGooglePlay(final String packageName) {
        final Activity unityActivity = UnityPlayer.currentActivity;

        // The market scheme opens the store app directly; if no activity handles it,
        // ActivityNotFoundException triggers the web URL fallback. Other exceptions from the first
        // attempt are not caught here.
        try {
            openInGooglePlay(unityActivity, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            try {
                openInGooglePlay(unityActivity, "https://play.google.com/store/apps/details?id=" + packageName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void openInGooglePlay(Activity unityActivity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        unityActivity.startActivity(intent);
    }

    public static void showSimpleAlert(String title, String message) {
        final Activity activity = UnityPlayer.currentActivity;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        // With cancelling and outside touches disabled, the dialog closes only through its OK
        // button, whose null listener just dismisses it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Returns at once; any result appears later as BannerActivity.
     */
    public static void startAdMyAppsRequest(String url) {
        startJSONRequest(url);
    }

    public static String getLanguage(){
        // Returns the language code of the default locale, such as "en".
        return Locale.getDefault().getLanguage();
    }

    private static void startJSONRequest(String url){
        new BannerRequest().execute(url);
    }

    /**
     * doInBackground does the network and JSON work off the main thread, and onPostExecute
     * receives its return value back on the main thread, where the activity is started.
     */
    private static class BannerRequest extends AsyncTask<String, Void, AppData> {

        @Override
        protected AppData doInBackground(String... urls) {
            try {
                // Only the first URL passed to execute is used.
                String json = obtainJSON(urls[0]);
                AppData appData = parseAppData(json);
                if (appData != null) {
                    byte[] banner = obtainBanner(appData.bannerUrl);
                    // If the chosen app's banner cannot be downloaded, the flow ends rather than
                    // trying the next candidate.
                    if (banner == null) {
                        return null;
                    }
                    appData.bannerInBytes = banner;
                    return appData;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(AppData appData) {
            super.onPostExecute(appData);
            if (appData != null) {
                showBannerActivity(appData.bannerInBytes, appData.appPackage);
            }
        }
    }

    @Nullable
    private static String obtainJSON(String urlAddress) throws Exception{
        URL url = new URL(urlAddress);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return IOUtils.toString(connection.getInputStream(), "UTF-8");
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    @Nullable
    private static byte[] obtainBanner(String urlAddress) throws Exception{
        URL url = new URL(urlAddress);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return IOUtils.toByteArray(connection.getInputStream());
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    @Nullable
    private static AppData parseAppData(String json) throws Exception{
        JSONObject jsonObjectRoot = new JSONObject(json);
        JSONObject jsonObjectMain = jsonObjectRoot.getJSONObject("android");
        JSONArray jsonArray = jsonObjectMain.getJSONArray("apps");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject appObject = (JSONObject) jsonArray.get(i);
            boolean isEnable = appObject.getBoolean("enable");
            String appPackage = appObject.getString("package");
            if (isEnable && !isInstalledApplication(appPackage)) {
                String bannerUrl = appObject.getString("banner");
                return new AppData(appPackage, bannerUrl);
            }
        }
        return null;
    }

    private static void showBannerActivity(byte[] banner, String appPackage) {
        try {
            final Activity activity = UnityPlayer.currentActivity;
            Intent intent = new Intent(activity, BannerActivity.class);
            // BannerActivity reads these two extra keys.
            intent.putExtra("banner", banner);
            intent.putExtra("app_package", appPackage);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

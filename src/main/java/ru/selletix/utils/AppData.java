/*
 * Holds one feed entry: package and banner URL are fixed at construction, while bannerInBytes is
 * left null and filled in later.
 */
package ru.selletix.utils;

/**
 * The app that a promotion banner advertises, as parsed from the feed, with its downloaded image.
 */
final class AppData {

    final String appPackage;

    final String bannerUrl;

    byte[] bannerInBytes;

    AppData(String appPackage, String bannerUrl) {
        this.appPackage = appPackage;
        this.bannerUrl = bannerUrl;
    }
}

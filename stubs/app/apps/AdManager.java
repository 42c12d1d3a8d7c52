package app.apps;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdView;

/**
 * Stand-in for the app's ad manager, which drives Google Mobile Ads (not served here). There is
 * no ad network: the banner stays empty and no interstitial is ever ready.
 */
public class AdManager {

    public static void release() {
    }

    public static void loadBannerAd(AdView adView) {
    }

    public static void initInterstitial(Activity activity) {
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitialIfDue(SharedPreferences prefs, boolean force) {
    }
}

/*
 * Keeps the premium entitlement in a static flag and gates ads on it. Only getInstance() refreshes
 * the flag from the stored preference, so isPremium() returns whatever the last getInstance() call
 * read, and false before any call. loadBanner and showInterstitial each return early for premium
 * users, a null activity or parent, or missing data-policy consent, so free users without consent
 * never get an ad view.
 */
package de.zenrotec.dreamepg;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import de.zenrotec.dreamepg.api.EpgManager;

/**
 * Premium state and ads. Premium is the preference PREMIUM_KEY, written by the billing flows
 * (purchase result, restore); getInstance() reads it again, isPremium() answers from that read.
 * Banners are ad views shown only to free users who gave the data-policy consent.
 */
public final class AdManager {

    public static final String PREMIUM_KEY = "premium_entitlement";

    private static AdManager instance = null;
    /**
     * Static so that isPremium() can answer without an instance. It stays false until the first
     * getInstance() call.
     */
    private static boolean premium = false;

    private AdManager() {
    }

    /** The manager, with the premium flag read again from the preferences. */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        // Runs on every call, not just the first one, so a purchase or restore written to the
        // preferences takes effect the next time any caller fetches the manager.
        premium = PreferenceProfiles.getInstance(ApplicationPlayer.getAppContext()).getBoolean(PREMIUM_KEY, false);
        return instance;
    }

    public static boolean isPremium() {
        return premium;
    }

    /**
     * Puts a banner for the ad unit into the parent. Premium users, and free users without the
     * data-policy consent, get none (null); the consent event asks again.
     */
    public AdView loadBanner(String adUnitId, LinearLayout parent, Activity activity) {
        if (premium || activity == null || parent == null || !EpgManager.hasDataPolicyConsent(activity)) {
            return null;
        }
        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        parent.addView(adView);
        adView.setVisibility(View.VISIBLE);
        EpgManager.logDebug("Banner shown: " + adUnitId);
        return adView;
    }

    /** Full-screen ad for free users who gave the data-policy consent. */
    public void showInterstitial(Activity activity, String adUnitId) {
        if (premium || activity == null || !EpgManager.hasDataPolicyConsent(activity)) {
            return;
        }
        EpgManager.logDebug("Interstitial shown: " + adUnitId);
    }
}

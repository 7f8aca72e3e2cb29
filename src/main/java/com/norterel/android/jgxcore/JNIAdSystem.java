/*
 * Implements the ad interface as no-ops: getAdSize reports 0 by 0, hasRewardedVideo reports 0, and
 * every other call does nothing.
 */
package com.norterel.android.jgxcore;

public class JNIAdSystem
{
    public JNIAdSystem(JNIApp mainApp) {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void initAd() {

    }

    public void freeAd() {

    }

    public void showAd(int dx, int dy) {

    }

    public void hideAd() {

    }

    /**
     * The caller's array must hold at least two slots.
     */
    public void getAdSize(int[] sz) {
        sz[0] = 0;  // width
        sz[1] = 0;  // height
    }

    public void popupAd() {

    }

    public void showRewardedVideo() {

    }

    public int hasRewardedVideo() {

        return 0;
    }
}

package com.adincube.sdk;

import android.app.Activity;

/**
 * Stand-in for the AdinCube ad SDK, which no registry here serves. It holds only the members the
 * app calls, shows no ads and asks the user nothing.
 */
public final class AdinCube {

    private AdinCube() {
    }

    public static void setAppKey(String appKey) {
    }

    public static final class UserConsent {
        public static void ask(Activity activity) {
        }
    }

    public static final class Interstitial {
        public static void init(Activity activity) {
        }

        public static void show(Activity activity) {
        }
    }

    public static final class Banner {
        public static void load(BannerView bannerView) {
        }
    }
}

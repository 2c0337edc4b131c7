// Stand-in for the ad-view listener interface of the Mobclix ad SDK (an ad service, not rebuilt).
// The app's listener (zzz.AdListener) is only handed to the banner, so the interface asks nothing.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
}

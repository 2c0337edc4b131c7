package com.dalsanex.hideitprokey.zzz;

import com.mobclix.android.sdk.MobclixAdViewListener;

/**
 * The listener that the screens attach to their ad banner.
 */
public class AdListener implements MobclixAdViewListener {
}

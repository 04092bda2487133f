/*
 * Sends progress-ad clicks and ad readiness to the analytics service as two named events, using
 * the ad view's context; the listener keeps no other state.
 */
package j2me.sample;

import com.freezgame.tools.ad.AdLayout;
import com.umeng.analytics.MobclickAgent;

final class ProgressAdEventListener implements AdLayout.AdEventListener {
    ProgressAdEventListener(final ProgressAdView adView) {
        this.adView = adView;
    }

    @Override
    public final void onAdClick() {
        MobclickAgent.onEvent(this.adView.getContext(), "click_progress_ad");
    }

    @Override
    public final void onAdReady() {
        MobclickAgent.onEvent(this.adView.getContext(), "show_progress_ad");
    }

    final ProgressAdView adView;
}

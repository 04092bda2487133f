/*
 * Hides the progress ad view when it is clicked, but only while the view's progressing flag is
 * false.
 */
package j2me.sample;

import android.view.View;

final class ProgressAdClickListener implements View.OnClickListener {
    ProgressAdClickListener(final ProgressAdView adView) {
        this.adView = adView;
    }

    @Override
    public final void onClick(final View view) {
        if (!this.adView.progressing) {
            this.adView.setVisibility(View.GONE);
        }
    }

    final ProgressAdView adView;
}

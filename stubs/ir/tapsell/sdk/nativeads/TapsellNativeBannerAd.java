// Stand-in for Tapsell's TapsellNativeBannerAd (the Tapsell SDK is not served here): a filled
// native banner, which exists only when a test made a load fill. addToParentView inflates the
// content template the loader was given into the parent; findViewById looks in that view.
package ir.tapsell.sdk.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TapsellNativeBannerAd {

    private final Context context;
    private final int templateLayout;
    private View adView;

    TapsellNativeBannerAd(Context context, int templateLayout) {
        this.context = context;
        this.templateLayout = templateLayout;
    }

    public void addToParentView(ViewGroup parent) {
        if (parent == null || templateLayout == 0)
            return;
        if (adView != null && adView.getParent() != null)
            ((ViewGroup) adView.getParent()).removeView(adView);
        if (adView == null)
            adView = LayoutInflater.from(context).inflate(templateLayout, parent, false);
        parent.addView(adView);
    }

    public View findViewById(int id) {
        return adView == null ? null : adView.findViewById(id);
    }
}

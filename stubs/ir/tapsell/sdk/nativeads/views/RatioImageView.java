// Stand-in for Tapsell's RatioImageView (the Tapsell SDK is not served here): the image view of
// the native banner templates, a plain ImageView here.
package ir.tapsell.sdk.nativeads.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RatioImageView extends ImageView {

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

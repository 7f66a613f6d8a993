// Stand-in for the Google VR panorama view (com.google.vr.sdk.widgets.pano): shows the given bitmap flat, no 360 renderer; not the real library.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VrPanoramaView extends ImageView {

    public static class Options {
        public static final int TYPE_MONO = 1;

        public int inputType = TYPE_MONO;
    }

    public VrPanoramaView(Context context) {
        super(context);
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The panorama is shown as its flat equirectangular image, scaled as the layout says. */
    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        // Options are ignored here; the real view reads inputType.
        setImageBitmap(bitmap);
    }

    /** Frees what the view holds: the panorama is dropped. */
    public void shutdown() {
        setImageDrawable(null);
    }
}

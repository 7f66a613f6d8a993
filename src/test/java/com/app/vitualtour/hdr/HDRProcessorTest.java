package com.app.vitualtour.hdr;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HDRProcessorTest {

    private final HDRProcessor processor = new HDRProcessor(RuntimeEnvironment.getApplication(), false);

    /** Reinhard: the log-average luminance goes to the key 0.18, i.e. 0.18/1.18 = 0.153, about 108 in sRGB-ish gamma. */
    @Test
    public void reinhardMapsAnEvenSceneToTheKey() throws Exception {
        // Two very different grey levels must give the same output. Reinhard scales by the
        // log-average, so absolute brightness drops out.
        for (int grey : new int[]{60, 200}) {
            Bitmap out = merge(scene(grey, grey), scene(grey, grey), scene(grey, grey));
            // (3,3) samples the left half and (12,3) the right half; the 1.5 tolerance covers
            // rounding.
            assertEquals(108.5, Color.green(out.getPixel(3, 3)), 1.5);
            assertEquals(108.5, Color.green(out.getPixel(12, 3)), 1.5);
        }
    }

    /**
     * Darkest first: a dim and a bright half at -2, 0 and +2 EV. The bright half is white in two
     * shots and the dim half near black in one; the merge keeps both, in their order.
     */
    @Test
    public void mergeKeepsBothEndsOfTheRange() throws Exception {
        double dim = 0.02;
        double bright = 3.0;
        // Gains 0.25, 1 and 4 are -2, 0 and +2 EV. For the bright half, shot(3.0, 0.25) =
        // round(255 * 0.75^(1/2.2)) = 224, clipped to 255 at the other two gains. The dim half
        // gives 23, 43 and 81.
        Bitmap out = merge(scene(shot(dim, 0.25), shot(bright, 0.25)), scene(shot(dim, 1), shot(bright, 1)),
                scene(shot(dim, 4), shot(bright, 4)));
        int dimOut = Color.green(out.getPixel(3, 3));
        int brightOut = Color.green(out.getPixel(12, 3));
        // The dim half must not be crushed to black, the bright half must not clip, and the two
        // must stay more than 100 levels apart.
        assertTrue(dimOut > 10);
        assertTrue(brightOut < 245);
        assertTrue(brightOut > dimOut + 100);
    }

    @Test
    public void unequalSizesOrFewerThanTwoImagesAreRefused() {
        Bitmap a = scene(100, 100);
        Bitmap small = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The cases are a 16x8 image with an 8x8 one, a single image, and no images.
        for (List<Bitmap> images : Arrays.asList(Arrays.asList(a, small), Collections.singletonList(a),
                Collections.<Bitmap>emptyList())) {
            try {
                processor.processHDR(images, false, Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888), true, null,
                        0.5f, 4, true, HDRProcessor.TonemappingAlgorithm.TONEMAPALGORITHM_REINHARD,
                        HDRProcessor.DROTonemappingAlgorithm.DROALGORITHM_NONE);
                // The AssertionError from fail is not an HDRProcessorException, so it escapes the
                // catch and fails the test.
                fail("no HDRProcessorException for " + images.size() + " images");
            } catch (HDRProcessorException expected) {
            }
        }
    }

    private Bitmap merge(Bitmap... images) throws HDRProcessorException {
        // The output has the same 16x8 size as every scene.
        Bitmap out = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        processor.processHDR(Arrays.asList(images), false, out, true, null, 0.5f, 4, true,
                HDRProcessor.TonemappingAlgorithm.TONEMAPALGORITHM_REINHARD,
                HDRProcessor.DROTonemappingAlgorithm.DROALGORITHM_NONE);
        return out;
    }

    /** A grey radiance taken at the given gain: clipped and gamma encoded, as a camera does. */
    private static int shot(double radiance, double gain) {
        return (int) Math.round(255 * Math.pow(Math.min(1, radiance * gain), 1 / 2.2));
    }

    /** A 16x8 image, left half grey value left, right half grey value right. */
    private static Bitmap scene(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 16; x++) {
                int v = x < 8 ? left : right;
                bitmap.setPixel(x, y, Color.rgb(v, v, v));
            }
        }
        return bitmap;
    }
}

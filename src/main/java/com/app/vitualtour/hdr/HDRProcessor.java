package com.app.vitualtour.hdr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.List;

/**
 * Merges bracketed exposures of one scene into a single image, in plain Java on the bitmaps'
 * pixels. Each exposure is linearised, its exposure relative to the darkest one is estimated from
 * the pixels that are well exposed in neighbouring images, and every pixel's radiance is the
 * average of the exposures weighted by how well exposed each one is there (a hat function of its
 * luminance). The radiance is tone-mapped with Reinhard's global operator (L / (1 + L) after
 * scaling the log-average luminance to middle grey).
 *
 * The image rows are processed in strips, so only a few rows of each exposure are held in
 * memory at a time.
 */
public class HDRProcessor {

    private static final String TAG = "HDRProcessor";

    /** Rows handled together in each pass. */
    private static final int STRIP_ROWS = 64;
    /** Reinhard's key: the log-average scene luminance is mapped to this value before L/(1+L). */
    private static final float KEY = 0.18f;
    /** Luminance range (0-255) counted as well exposed when comparing two exposures. */
    private static final int WELL_EXPOSED_MIN = 20;
    private static final int WELL_EXPOSED_MAX = 235;
    /** Exposure step assumed when two images share too few well exposed pixels. */
    private static final float DEFAULT_RATIO = 2.0f;

    /** Tone-mapping operators. */
    public enum TonemappingAlgorithm {
        TONEMAPALGORITHM_REINHARD
    }

    /** Dynamic range optimisation applied after tone-mapping. */
    public enum DROTonemappingAlgorithm {
        DROALGORITHM_NONE
    }

    /** The type of the caller's sort callback argument; the images come sorted, so it is never called. */
    public interface SortCallback {
    }

    private final boolean is_test;

    /** 8-bit value (gamma 2.2) to linear light. */
    private final float[] toLinear = new float[256];
    /** Linear light (0..1 in 4096 steps) to 8-bit value (gamma 2.2). */
    private final int[] toGamma = new int[4097];

    /**
     * The merge runs in plain Java, so it needs nothing from the context.
     *
     * @param is_test when true, the exposures found and the time each merge takes are logged, as
     *                with MyDebug.LOG.
     */
    public HDRProcessor(Context context, boolean is_test) {
        this.is_test = is_test;
        for (int i = 0; i < 256; i++) {
            // For example, value 128 becomes about 0.22 in linear light.
            toLinear[i] = (float) Math.pow(i / 255.0, 2.2);
        }
        for (int i = 0; i <= 4096; i++) {
            // The table has 4097 entries so that linear 1.0, index 4096, maps to exactly 255.
            toGamma[i] = (int) Math.round(255.0 * Math.pow(i / 4096.0, 1.0 / 2.2));
        }
    }

    /**
     * Merges bitmaps, darkest first, into output_bitmap, which must have the same size as the
     * inputs, and tone-maps the result with Reinhard's operator. Only that merge is done: the
     * other arguments (release_bitmaps, assume_sorted, sort_cb, hdr_alpha, n_tiles,
     * ce_preserve_blacks, the algorithms) are taken as the app passes them and change nothing.
     *
     * @param bitmaps       two or more exposures of the same size, darkest first.
     * @param output_bitmap mutable bitmap receiving the result.
     */
    public void processHDR(List<Bitmap> bitmaps, boolean release_bitmaps, Bitmap output_bitmap,
                           boolean assume_sorted, SortCallback sort_cb, float hdr_alpha, int n_tiles,
                           boolean ce_preserve_blacks, TonemappingAlgorithm tonemapping_algorithm,
                           DROTonemappingAlgorithm dro_tonemapping_algorithm) throws HDRProcessorException {
        long start = System.currentTimeMillis();
        // A null list counts as zero images and is refused like a single one.
        int n = bitmaps == null ? 0 : bitmaps.size();
        if (n < 2) {
            throw new HDRProcessorException("HDR needs at least two images, got " + n);
        }
        for (int i = 0; i < n; i++) {
            if (bitmaps.get(i) == null) {
                throw new HDRProcessorException("image " + i + " is missing");
            }
        }
        final int width = bitmaps.get(0).getWidth();
        final int height = bitmaps.get(0).getHeight();
        for (int i = 1; i < n; i++) {
            if (bitmaps.get(i).getWidth() != width || bitmaps.get(i).getHeight() != height) {
                throw new HDRProcessorException("images have different sizes");
            }
        }
        // The output is filled strip by strip with setPixels, so it must match the input size
        // exactly.
        if (output_bitmap.getWidth() != width || output_bitmap.getHeight() != height) {
            throw new HDRProcessorException("output bitmap has a different size from the images");
        }

        // One strip per image: three exposures 4000 pixels wide take 3 x 256000 ints, about 3 MB.
        int[][] strip = new int[n][width * STRIP_ROWS];
        // The first pass reads every strip only to estimate exposures; the log-average pass and
        // the output pass each read the images again.
        float[] exposures = estimateExposures(bitmaps, strip, width, height);
        if (MyDebug.LOG || is_test) {
            for (int i = 0; i < n; i++) {
                Log.d(TAG, "exposure " + i + ": " + exposures[i]);
            }
        }

        // Log-average luminance of the merged radiance, for Reinhard's scaling.
        float[] rgb = new float[3];
        double logSum = 0;
        for (int y = 0; y < height; y += STRIP_ROWS) {
            int rows = Math.min(STRIP_ROWS, height - y);
            readStrip(bitmaps, strip, width, y, rows);
            for (int p = 0; p < width * rows; p++) {
                radiance(strip, p, exposures, rgb);
                // The 1e-4 keeps the log finite for black pixels, where it becomes about -9.2.
                logSum += Math.log(1e-4 + luminance(rgb));
            }
        }
        // The divisor is computed in double so width * height cannot overflow int. For example, a
        // log-average of 0.05 gives scale 3.6.
        float scale = (float) (KEY / Math.exp(logSum / ((double) width * height)));

        int[] out = new int[width * STRIP_ROWS];

        for (int y = 0; y < height; y += STRIP_ROWS) {
            int rows = Math.min(STRIP_ROWS, height - y);
            readStrip(bitmaps, strip, width, y, rows);
            // Radiance is recomputed here instead of kept from the previous pass, which avoids a
            // full-size float buffer.
            toneMapStrip(strip, width * rows, exposures, scale, out);
            output_bitmap.setPixels(out, 0, width, 0, y, width, rows);
        }

        if (MyDebug.LOG || is_test) {
            Log.d(TAG, "merged " + n + " images of " + width + "x" + height + " in "
                    + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Exposure of each image relative to the first (darkest) one. Each step is the ratio of the
     * linear luminance summed over the pixels well exposed in both neighbouring images.
     */
    private float[] estimateExposures(List<Bitmap> images, int[][] strip, int width, int height) {
        int n = images.size();
        double[] brighter = new double[n];
        double[] darker = new double[n];
        long[] counts = new long[n];
        for (int y = 0; y < height; y += STRIP_ROWS) {
            int rows = Math.min(STRIP_ROWS, height - y);
            readStrip(images, strip, width, y, rows);
            for (int p = 0; p < width * rows; p++) {
                for (int i = 1; i < n; i++) {
                    // Slot i collects the step from image i-1 to image i; slot 0 stays empty.
                    int dark = luma(strip[i - 1][p]);
                    int bright = luma(strip[i][p]);
                    if (dark >= WELL_EXPOSED_MIN && dark <= WELL_EXPOSED_MAX
                            && bright >= WELL_EXPOSED_MIN && bright <= WELL_EXPOSED_MAX) {
                        darker[i] += toLinear[dark];
                        brighter[i] += toLinear[bright];
                        counts[i]++;
                    }
                }
            }
        }
        float[] exposures = new float[n];
        exposures[0] = 1.0f;
        // At least 0.1% of the pixels must be well exposed in both images: 12000 for a
        // 12-megapixel image, and never fewer than 1.
        long minCount = Math.max(1, (long) width * height / 1000);
        for (int i = 1; i < n; i++) {
            float ratio = DEFAULT_RATIO;
            if (counts[i] >= minCount && darker[i] > 0 && brighter[i] > 0) {
                // For example, linear sums of 200 and 100 give a step of 2.0; steps of 2 and 2.5
                // give exposures 1, 2 and 5.
                ratio = (float) (brighter[i] / darker[i]);
            }
            exposures[i] = exposures[i - 1] * ratio;
        }
        return exposures;
    }

    private void readStrip(List<Bitmap> images, int[][] strip, int width, int y, int rows) {
        for (int i = 0; i < images.size(); i++) {
            // The last strip may be shorter than STRIP_ROWS, so it still fits the buffers.
            images.get(i).getPixels(strip[i], 0, width, 0, y, width, rows);
        }
    }

    /**
     * Linear radiance of pixel p: each exposure's linear value divided by its exposure, weighted
     * by a hat function of its luminance (zero at black and white, highest at mid grey). A pixel
     * clipped in every exposure takes the darkest image if it is bright, else the brightest.
     */
    private void radiance(int[][] strip, int p, float[] exposures, float[] rgb) {
        int n = exposures.length;
        float r = 0;
        float g = 0;
        float b = 0;
        float sumWeight = 0;
        for (int i = 0; i < n; i++) {
            int color = strip[i][p];
            // Luma 0 or 255 gives weight 0, 64 gives about 0.5, and 128 gives nearly 1.
            float weight = 1.0f - Math.abs(2.0f * luma(color) / 255.0f - 1.0f);
            if (weight > 0) {
                // Dividing by the exposure brings every image to the darkest one's scale, while
                // the normaliser sums the plain weights.
                float w = weight / exposures[i];
                r += w * toLinear[(color >> 16) & 0xff];
                g += w * toLinear[(color >> 8) & 0xff];
                b += w * toLinear[color & 0xff];
                sumWeight += weight;
            }
        }
        if (sumWeight > 0) {
            rgb[0] = r / sumWeight;
            rgb[1] = g / sumWeight;
            rgb[2] = b / sumWeight;
        } else {
            // A pixel clipped white in the darkest image is taken from the darkest image, since it
            // is the least clipped; otherwise the pixel was black everywhere, and the brightest
            // image is used.
            int i = luma(strip[0][p]) >= 128 ? 0 : n - 1;
            int color = strip[i][p];
            rgb[0] = toLinear[(color >> 16) & 0xff] / exposures[i];
            rgb[1] = toLinear[(color >> 8) & 0xff] / exposures[i];
            rgb[2] = toLinear[color & 0xff] / exposures[i];
        }
    }

    /** Reinhard: luminance L scaled to the key becomes L / (1 + L); colours keep their ratios. */
    private void toneMapStrip(int[][] strip, int count, float[] exposures, float scale, int[] out) {
        float[] rgb = new float[3];
        for (int p = 0; p < count; p++) {
            radiance(strip, p, exposures, rgb);
            float lw = luminance(rgb);
            float factor = 0;
            // A black pixel keeps factor 0 and stays black, which avoids dividing by zero.
            if (lw > 0) {
                float l = scale * lw;
                // A scaled luminance of 1 comes out as 0.5, half of display white.
                factor = (l / (1.0f + l)) / lw;
            }
            out[p] = Color.rgb(encode(rgb[0] * factor), encode(rgb[1] * factor), encode(rgb[2] * factor));
        }
    }

    private int encode(float linear) {
        if (linear <= 0) {
            return 0;
        }
        if (linear >= 1) {
            return 255;
        }
        // For example, linear 0.22 reads index 901, which is about 128.
        return toGamma[Math.round(linear * 4096)];
    }

    /** 8-bit luminance of a colour. */
    private static int luma(int color) {
        // The weights sum to 256, so after the shift white stays exactly 255 and the value never
        // exceeds 8 bits.
        return (77 * ((color >> 16) & 0xff) + 150 * ((color >> 8) & 0xff) + 29 * (color & 0xff)) >> 8;
    }

    /** Luminance of linear RGB. */
    private static float luminance(float[] rgb) {
        // These are the Rec. 709 weights; they sum to 1.
        return 0.2126f * rgb[0] + 0.7152f * rgb[1] + 0.0722f * rgb[2];
    }
}

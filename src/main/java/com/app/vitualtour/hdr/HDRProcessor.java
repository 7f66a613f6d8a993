package com.app.vitualtour.hdr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Merges bracketed exposures of one scene into a single image, in plain Java on the bitmaps'
 * pixels. Each exposure is linearised, its exposure relative to the darkest one is estimated from
 * the pixels that are well exposed in neighbouring images, and every pixel's radiance is the
 * average of the exposures weighted by how well exposed each one is there (a hat function of its
 * luminance). The radiance is tone-mapped with Reinhard's global operator (L / (1 + L) after
 * scaling the log-average luminance to middle grey), and local contrast is then raised by tiled
 * histogram equalisation of the luminance, blended in by hdr_alpha.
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
    /** A tile histogram bin holds at most this many times the mean bin count. */
    private static final float CLIP_FACTOR = 3.0f;
    /** With ce_preserve_blacks, luminances below this are brightened proportionally less. */
    private static final float BLACK_LEVEL = 64.0f;

    /** Tone-mapping operators. */
    public enum TonemappingAlgorithm {
        TONEMAPALGORITHM_REINHARD
    }

    /** Dynamic range optimisation applied after tone-mapping. */
    public enum DROTonemappingAlgorithm {
        DROALGORITHM_NONE
    }

    /** Told the order, darkest first, in which unsorted input images were merged. */
    public interface SortCallback {
        void sortOrder(List<Integer> sortOrder);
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
            toLinear[i] = (float) Math.pow(i / 255.0, 2.2);
        }
        for (int i = 0; i <= 4096; i++) {
            toGamma[i] = (int) Math.round(255.0 * Math.pow(i / 4096.0, 1.0 / 2.2));
        }
    }

    /**
     * Merges bitmaps into output_bitmap, which must have the same size as the inputs.
     *
     * @param bitmaps            two or more exposures of the same size.
     * @param release_bitmaps    recycle the inputs once merged.
     * @param output_bitmap      mutable bitmap receiving the result.
     * @param assume_sorted      the inputs are ordered darkest first; otherwise they are sorted by
     *                           mean luminance and sort_cb, if given, is told the order.
     * @param hdr_alpha          strength of the local contrast enhancement, 0 (none) to 1.
     * @param n_tiles            tiles per side used by the local contrast enhancement.
     * @param ce_preserve_blacks keep the contrast enhancement from lifting the darkest areas.
     */
    public void processHDR(List<Bitmap> bitmaps, boolean release_bitmaps, Bitmap output_bitmap,
                           boolean assume_sorted, SortCallback sort_cb, float hdr_alpha, int n_tiles,
                           boolean ce_preserve_blacks, TonemappingAlgorithm tonemapping_algorithm,
                           DROTonemappingAlgorithm dro_tonemapping_algorithm) throws HDRProcessorException {
        long start = System.currentTimeMillis();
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
        if (output_bitmap.getWidth() != width || output_bitmap.getHeight() != height) {
            throw new HDRProcessorException("output bitmap has a different size from the images");
        }

        List<Bitmap> images = new ArrayList<>(bitmaps);
        if (!assume_sorted) {
            images = sortByBrightness(bitmaps, sort_cb);
        }

        int[][] strip = new int[n][width * STRIP_ROWS];
        float[] exposures = estimateExposures(images, strip, width, height);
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
            readStrip(images, strip, width, y, rows);
            for (int p = 0; p < width * rows; p++) {
                radiance(strip, p, exposures, rgb);
                logSum += Math.log(1e-4 + luminance(rgb));
            }
        }
        float scale = (float) (KEY / Math.exp(logSum / ((double) width * height)));

        // Tile mappings for the local contrast enhancement, from the tone-mapped luminance.
        boolean enhance = hdr_alpha > 0.0f;
        int tiles = Math.max(1, n_tiles);
        int[][] tileMaps = null;
        int[] out = new int[width * STRIP_ROWS];
        if (enhance) {
            int[][] histograms = new int[tiles * tiles][256];
            for (int y = 0; y < height; y += STRIP_ROWS) {
                int rows = Math.min(STRIP_ROWS, height - y);
                readStrip(images, strip, width, y, rows);
                toneMapStrip(strip, width * rows, exposures, scale, out);
                for (int r = 0; r < rows; r++) {
                    int ty = Math.min(tiles - 1, (y + r) * tiles / height);
                    for (int x = 0; x < width; x++) {
                        int tx = Math.min(tiles - 1, x * tiles / width);
                        histograms[ty * tiles + tx][luma(out[r * width + x])]++;
                    }
                }
            }
            tileMaps = new int[tiles * tiles][];
            for (int t = 0; t < tiles * tiles; t++) {
                tileMaps[t] = equalisation(histograms[t]);
            }
        }

        for (int y = 0; y < height; y += STRIP_ROWS) {
            int rows = Math.min(STRIP_ROWS, height - y);
            readStrip(images, strip, width, y, rows);
            toneMapStrip(strip, width * rows, exposures, scale, out);
            if (enhance) {
                for (int r = 0; r < rows; r++) {
                    for (int x = 0; x < width; x++) {
                        int p = r * width + x;
                        out[p] = enhance(out[p], x, y + r, width, height, tiles, tileMaps,
                                Math.min(1.0f, hdr_alpha), ce_preserve_blacks);
                    }
                }
            }
            output_bitmap.setPixels(out, 0, width, 0, y, width, rows);
        }

        if (release_bitmaps) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != output_bitmap) {
                    bitmap.recycle();
                }
            }
        }
        if (MyDebug.LOG || is_test) {
            Log.d(TAG, "merged " + n + " images of " + width + "x" + height + " in "
                    + (System.currentTimeMillis() - start) + " ms");
        }
    }

    private List<Bitmap> sortByBrightness(List<Bitmap> bitmaps, SortCallback sort_cb) {
        final double[] means = new double[bitmaps.size()];
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap bitmap = bitmaps.get(i);
            int[] row = new int[bitmap.getWidth()];
            double sum = 0;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.getPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
                for (int color : row) {
                    sum += luma(color);
                }
            }
            means[i] = sum / ((double) bitmap.getWidth() * bitmap.getHeight());
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(means[a], means[b]);
            }
        });
        List<Bitmap> sorted = new ArrayList<>();
        for (int index : order) {
            sorted.add(bitmaps.get(index));
        }
        if (sort_cb != null) {
            sort_cb.sortOrder(order);
        }
        return sorted;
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
        long minCount = Math.max(1, (long) width * height / 1000);
        for (int i = 1; i < n; i++) {
            float ratio = DEFAULT_RATIO;
            if (counts[i] >= minCount && darker[i] > 0 && brighter[i] > 0) {
                ratio = (float) (brighter[i] / darker[i]);
            }
            exposures[i] = exposures[i - 1] * ratio;
        }
        return exposures;
    }

    private void readStrip(List<Bitmap> images, int[][] strip, int width, int y, int rows) {
        for (int i = 0; i < images.size(); i++) {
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
            float weight = 1.0f - Math.abs(2.0f * luma(color) / 255.0f - 1.0f);
            if (weight > 0) {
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
            if (lw > 0) {
                float l = scale * lw;
                factor = (l / (1.0f + l)) / lw;
            }
            out[p] = Color.rgb(encode(rgb[0] * factor), encode(rgb[1] * factor), encode(rgb[2] * factor));
        }
    }

    /** Clip-limited histogram equalisation mapping of one tile, 0-255 to 0-255. */
    private int[] equalisation(int[] histogram) {
        int[] map = new int[256];
        long total = 0;
        for (int count : histogram) {
            total += count;
        }
        if (total == 0) {
            for (int v = 0; v < 256; v++) {
                map[v] = v;
            }
            return map;
        }
        float limit = Math.max(1.0f, CLIP_FACTOR * total / 256.0f);
        float[] clipped = new float[256];
        float excess = 0;
        for (int v = 0; v < 256; v++) {
            clipped[v] = Math.min(histogram[v], limit);
            excess += histogram[v] - clipped[v];
        }
        float share = excess / 256.0f;
        float cumulative = 0;
        for (int v = 0; v < 256; v++) {
            cumulative += clipped[v] + share;
            map[v] = Math.min(255, Math.round(255.0f * cumulative / total));
        }
        return map;
    }

    /**
     * Blends a pixel's luminance towards its equalised value, interpolated between the mappings
     * of the four nearest tile centres, and scales its colour to the new luminance.
     */
    private int enhance(int color, int x, int y, int width, int height, int tiles, int[][] tileMaps,
                        float alpha, boolean preserveBlacks) {
        int value = luma(color);
        float gx = (x + 0.5f) * tiles / width - 0.5f;
        float gy = (y + 0.5f) * tiles / height - 0.5f;
        int tx0 = Math.max(0, Math.min(tiles - 1, (int) Math.floor(gx)));
        int ty0 = Math.max(0, Math.min(tiles - 1, (int) Math.floor(gy)));
        int tx1 = Math.min(tiles - 1, tx0 + 1);
        int ty1 = Math.min(tiles - 1, ty0 + 1);
        float fx = Math.max(0, Math.min(1, gx - tx0));
        float fy = Math.max(0, Math.min(1, gy - ty0));
        float top = tileMaps[ty0 * tiles + tx0][value] * (1 - fx) + tileMaps[ty0 * tiles + tx1][value] * fx;
        float bottom = tileMaps[ty1 * tiles + tx0][value] * (1 - fx) + tileMaps[ty1 * tiles + tx1][value] * fx;
        float equalised = top * (1 - fy) + bottom * fy;

        float change = alpha * (equalised - value);
        if (preserveBlacks && change > 0 && value < BLACK_LEVEL) {
            change *= value / BLACK_LEVEL;
        }
        float target = value + change;
        if (value == 0) {
            int grey = clamp(Math.round(target));
            return Color.rgb(grey, grey, grey);
        }
        float factor = target / value;
        return Color.rgb(clamp(Math.round(Color.red(color) * factor)),
                clamp(Math.round(Color.green(color) * factor)),
                clamp(Math.round(Color.blue(color) * factor)));
    }

    private int encode(float linear) {
        if (linear <= 0) {
            return 0;
        }
        if (linear >= 1) {
            return 255;
        }
        return toGamma[Math.round(linear * 4096)];
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** 8-bit luminance of a colour. */
    private static int luma(int color) {
        return (77 * ((color >> 16) & 0xff) + 150 * ((color >> 8) & 0xff) + 29 * (color & 0xff)) >> 8;
    }

    /** Luminance of linear RGB. */
    private static float luminance(float[] rgb) {
        return 0.2126f * rgb[0] + 0.7152f * rgb[1] + 0.0722f * rgb[2];
    }
}

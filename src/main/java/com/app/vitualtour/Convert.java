package com.app.vitualtour;

import android.graphics.Bitmap;

/**
 * Turns an equirectangular panorama into six cube faces laid out as a cross: with edge = panorama
 * width / 4, the middle row holds B, L, F, R at x = 0, edge, 2*edge and 3*edge, U sits above F
 * and D below it. F looks at the centre of the panorama, R a quarter turn to the right, B behind
 * and L to the left; U looks up with its bottom edge meeting F's top edge, D looks down with its
 * top edge meeting F's bottom edge. The other cells of the layout are left as they are.
 */
public class Convert {

    private static final int FACE_B = 0;
    private static final int FACE_L = 1;
    private static final int FACE_F = 2;
    private static final int FACE_R = 3;
    private static final int FACE_U = 4;
    private static final int FACE_D = 5;

    /**
     * Samples the panorama (bilinear, wrapping around horizontally) into the cube layout in
     * destination, which must be at least 4 * edge wide and 3 * edge tall.
     */
    public void convertBack(Bitmap source, Bitmap destination) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Integer division drops any remainder: a 4096x2048 panorama gives edge 1024 and needs a
        // 4096x3072 destination, while a 4099-wide one still gives 1024.
        int edge = width / 4;
        int[] pano = new int[width * height];
        source.getPixels(pano, 0, width, 0, 0, width, height);

        // One buffer serves all six faces, since setPixels copies it into the destination before
        // the next face overwrites it.
        int[] face = new int[edge * edge];
        for (int f = FACE_B; f <= FACE_D; f++) {
            renderFace(f, pano, width, height, face, edge);
            int left;
            int top;
            if (f == FACE_U) {
                left = 2 * edge;
                top = 0;
            } else if (f == FACE_D) {
                left = 2 * edge;
                top = 2 * edge;
            } else {
                // B, L, F and R are numbered 0 to 3, so the face number is also its column in the
                // middle row; renumbering the constants moves the faces.
                left = f * edge;
                top = edge;
            }
            destination.setPixels(face, 0, edge, left, top, edge, edge);
        }
    }

    /**
     * Fills face with one cube face. Directions use x to the right, y up and z to the front; a
     * pixel's position on the face is a (left -1 to right 1) and b (top -1 to bottom 1).
     */
    private void renderFace(int f, int[] pano, int width, int height, int[] face, int edge) {
        for (int j = 0; j < edge; j++) {
            // Samples are taken at pixel centres, so with edge 1024 the first row has b = -1 +
            // 1/1024, never exactly -1.
            double b = 2.0 * (j + 0.5) / edge - 1.0;
            for (int i = 0; i < edge; i++) {
                double a = 2.0 * (i + 0.5) / edge - 1.0;
                double x;
                double y;
                double z;
                switch (f) {
                    case FACE_F:
                        x = a;
                        y = -b;
                        z = 1;
                        break;
                    case FACE_R:
                        x = 1;
                        y = -b;
                        z = -a;
                        break;
                    case FACE_B:
                        x = -a;
                        y = -b;
                        z = -1;
                        break;
                    case FACE_L:
                        x = -1;
                        y = -b;
                        z = a;
                        break;
                    case FACE_U:
                        x = a;
                        y = 1;
                        z = b;
                        break;
                    // Only FACE_D reaches this branch, since f runs from FACE_B to FACE_D.
                    default:
                        x = a;
                        y = -1;
                        z = -b;
                        break;
                }
                // Longitude 0 is the panorama's centre column and grows to the right; latitude is
                // +90 degrees at the top row.
                double lon = Math.atan2(x, z);
                double lat = Math.atan2(y, Math.sqrt(x * x + z * z));
                // The -0.5 turns longitude into pixel-centre coordinates; lon 0 on a 4096-wide
                // panorama gives u = 2047.5, an even blend of columns 2047 and 2048.
                double u = (lon / (2 * Math.PI) + 0.5) * width - 0.5;
                // The top latitude of +90 degrees gives v = -0.5, which sample clamps to row 0.
                double v = (0.5 - lat / Math.PI) * height - 0.5;
                face[j * edge + i] = sample(pano, width, height, u, v);
            }
        }
    }

    private int sample(int[] pano, int width, int height, double u, double v) {
        int x0 = (int) Math.floor(u);
        int y0 = (int) Math.floor(v);
        double fx = u - x0;
        double fy = v - y0;
        int x1 = x0 + 1;
        int y1 = y0 + 1;
        // Columns wrap so that u = -0.5 blends the last and first columns; the double modulo keeps
        // negative values in range.
        x0 = ((x0 % width) + width) % width;
        x1 = ((x1 % width) + width) % width;
        // Rows are clamped, not wrapped, because the panorama's top and bottom edges do not meet.
        y0 = Math.max(0, Math.min(height - 1, y0));
        y1 = Math.max(0, Math.min(height - 1, y1));
        int p00 = pano[y0 * width + x0];
        int p10 = pano[y0 * width + x1];
        int p01 = pano[y1 * width + x0];
        int p11 = pano[y1 * width + x1];
        int result = 0;
        // All four 8-bit channels, alpha included, are blended separately; >>> keeps the alpha
        // byte from sign-extending.
        for (int shift = 0; shift < 32; shift += 8) {
            double top = ((p00 >>> shift) & 0xff) * (1 - fx) + ((p10 >>> shift) & 0xff) * fx;
            double bottom = ((p01 >>> shift) & 0xff) * (1 - fx) + ((p11 >>> shift) & 0xff) * fx;
            int value = (int) Math.round(top * (1 - fy) + bottom * fy);
            // The cap keeps each channel within 8 bits so it cannot spill into the next one.
            result |= Math.min(255, value) << shift;
        }
        return result;
    }
}

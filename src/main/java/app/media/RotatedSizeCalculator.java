/*
 * Computes the frame size a rotated image needs.
 */
package app.media;

import image.ImageLoader;

public class RotatedSizeCalculator {
    // bounding box of a width x height rectangle rotated by the given degrees, rounded up to even sides
    public static ImageLoader.ThumbnailSize computeRotatedSize(int width, int height, int rotation) {
        // A 180° turn gives the same box, so only the remainder matters. For example, 270 is
        // treated as 90.
        int angle = rotation % 180;
        double da = angle * (Math.PI / 180);
        // L is the diagonal and a its angle. The rotated extents are the diagonal's projections at
        // a ± da.
        double L = Math.sqrt(width * width + height * height);
        double a = Math.atan(height * 1.0 / width);
        double a2 = a + da;
        double a3 = -a + da;
        int w2;
        int h2;
        if (angle <= 90) {
            // For 100×50 at 45°, L≈111.8 and a≈0.464, so w2 = h2 = 106. That matches 100·cos45° +
            // 50·sin45° ≈ 106.07.
            w2 = (int) Math.abs(L * Math.sin(a2));
            h2 = (int) Math.abs(L * Math.cos(a3));
        } else {
            h2 = (int) Math.abs(L * Math.cos(a2));
            w2 = (int) Math.abs(L * Math.sin(a3));
        }
        // Truncated lengths that come out odd are rounded up to even. For example, 105 becomes
        // 106.
        if (w2 % 2 != 0) {
            w2 = w2 + 1;
        }
        if (h2 % 2 != 0) {
            h2 = h2 + 1;
        }
        // At 0° for 100×50, w2 is 50 and h2 is 100, so the size is built as (100, 50). At 90° it
        // is built as (50, 100).
        ImageLoader.ThumbnailSize size = new ImageLoader.ThumbnailSize(h2, w2);
        return size;
    }
}

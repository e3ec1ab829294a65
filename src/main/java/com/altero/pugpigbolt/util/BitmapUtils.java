package com.altero.pugpigbolt.util;

public class BitmapUtils {
    /** An image's address and the density (pixels per dp) it was drawn for. */
    public static class SourceImage {
        public final String url;
        public final float density;

        SourceImage(String url, float density) {
            this.url = url;
            this.density = density;
        }
    }

    /**
     * The densest candidate of a srcset ("a.png 1x, b.png 2x"); a plain address is 1x.
     */
    public static SourceImage sourceImageFromSourceSet(String sourceSet) {
        SourceImage best = null;
        for (String candidate : sourceSet.split(",")) {
            String[] parts = candidate.trim().split("\\s+");
            float density = 1;
            if (parts.length > 1 && parts[1].endsWith("x")) {
                try {
                    density = Float.parseFloat(parts[1].substring(0, parts[1].length() - 1));
                } catch (NumberFormatException ignored) {
                }
            }
            if (best == null || density > best.density)
                best = new SourceImage(parts[0], density);
        }
        return best;
    }
}

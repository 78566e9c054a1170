/*
 * Stand-in for the GPU image library's colour blend: the second image's hue and saturation over
 * the first image's luminance, as much as the second image is opaque, so a colour layer tints the
 * image.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageColorBlendFilter extends GPUImageTwoInputFilter {

    @Override
    void apply(int[] pixels, int width, int height) {
        int[] layer = secondPixels(width, height);
        float[] tinted = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            float alpha = (layer[i] >>> 24) / 255f;
            if (alpha == 0) {
                continue;
            }
            int base = pixels[i];
            float r = (base >> 16) & 0xff, g = (base >> 8) & 0xff, b = base & 0xff;
            setLuminance(layer[i], luminance(r, g, b), tinted);
            pixels[i] = (base & 0xff000000)
                    | (mix(r, tinted[0], alpha) << 16) | (mix(g, tinted[1], alpha) << 8) | mix(b, tinted[2], alpha);
        }
    }

    private static float luminance(float r, float g, float b) {
        return 0.3f * r + 0.59f * g + 0.11f * b;
    }

    /** The colour moved to that luminance, brought back into range with its luminance kept. */
    private static void setLuminance(int color, float lum, float[] out) {
        float r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
        float d = lum - luminance(r, g, b);
        r += d;
        g += d;
        b += d;
        float l = luminance(r, g, b);
        float min = Math.min(r, Math.min(g, b));
        float max = Math.max(r, Math.max(g, b));
        float scale = 1f;
        if (min < 0) {
            scale = l / (l - min);
        } else if (max > 255) {
            scale = (255 - l) / (max - l);
        }
        out[0] = l + (r - l) * scale;
        out[1] = l + (g - l) * scale;
        out[2] = l + (b - l) * scale;
    }

    private static int mix(float from, float to, float amount) {
        return Math.max(0, Math.min(255, Math.round(from + (to - from) * amount)));
    }
}

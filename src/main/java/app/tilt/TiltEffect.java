package app.tilt;

/**
 * A tilt-shift effect: the part of the photo inside the focus stays sharp and the rest comes
 * from its blurred copy. The focus is kept in fractions of the photo, so it fits the photo at any
 * scale: its centre, its radius (of the shorter side) and, for a line, its angle.
 */
public class TiltEffect {

    /** The modes in the order of TiltFragment's buttons. */
    public enum TiltMode {
        NONE, RADIAL, LINEAR;

        public int getIndex() {
            return ordinal();
        }
    }

    public TiltMode mode;
    public float centerX = 0.5f;
    public float centerY = 0.5f;
    public float radius = 0.25f;
    /** The line's angle in degrees, for LINEAR. */
    public float angle;

    public TiltEffect(TiltMode mode) {
        this.mode = mode;
    }

    public TiltEffect copy() {
        TiltEffect effect = new TiltEffect(mode);
        effect.centerX = centerX;
        effect.centerY = centerY;
        effect.radius = radius;
        effect.angle = angle;
        return effect;
    }

    /**
     * How far the point (x, y) of a width by height photo lies from the focus, in pixels: from
     * the centre for RADIAL, from the line through it for LINEAR.
     */
    public float distance(float x, float y, int width, int height) {
        float dx = x - centerX * width;
        float dy = y - centerY * height;
        if (mode == TiltMode.LINEAR) {
            double a = Math.toRadians(angle);
            return (float) Math.abs(dy * Math.cos(a) - dx * Math.sin(a));
        }
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** The focus radius, or the line's half width, in pixels. */
    public float radiusPixels(int width, int height) {
        return radius * Math.min(width, height);
    }

    /**
     * Puts the blurred pixels outside the focus into pixels, with a soft edge half the radius
     * wide. NONE leaves pixels as they are.
     */
    public void apply(int[] pixels, int[] blurred, int width, int height) {
        if (mode == TiltMode.NONE) {
            return;
        }
        float inner = radiusPixels(width, height);
        float edge = Math.max(1f, inner / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float sharp = 1 - (distance(x + 0.5f, y + 0.5f, width, height) - inner) / edge;
                if (sharp >= 1) {
                    continue;
                }
                int i = y * width + x;
                pixels[i] = sharp <= 0 ? blurred[i] : mix(pixels[i], blurred[i], sharp);
            }
        }
    }

    /** Each channel of a weighted by share, of b by the rest. */
    public static int mix(int a, int b, float share) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xff;
            int cb = (b >>> shift) & 0xff;
            result |= Math.round(cb + (ca - cb) * share) << shift;
        }
        return result;
    }
}

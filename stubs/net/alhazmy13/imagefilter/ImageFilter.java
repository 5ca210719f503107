// Stand-in for an image-filter library's ImageFilter: nine picture effects, each computed from
// the source pixels into a new bitmap. The source bitmap is left as it is.
package net.alhazmy13.imagefilter;

import android.graphics.Bitmap;

public class ImageFilter {

    public enum Filter {
        /**
         * Nine filters only; the library's enum has more, such as GRAY, OIL and SKETCH.
         */
        NEON, PIXELATE, TV, LIGHT, AVERAGE_BLUR, LOMO, HDR, SOFT_GLOW, GOTHAM
    }

    private ImageFilter() {
    }

    /**
     * Applies the effect to src. AVERAGE_BLUR takes an optional strength (a number, default 60),
     * mapped to a box-blur radius of strength / 40, kept between 1 and 6.
     */
    public static Bitmap applyFilter(Bitmap src, Filter filter, Object... options) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] in = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        int[] out;
        // Options are used only by AVERAGE_BLUR here; the library reads them for several other
        // filters too.
        switch (filter) {
            case NEON: out = neon(in, w, h); break;
            // The block size comes from the picture (shorter side / 40, at least 4), whereas the
            // library takes it as an option.
            case PIXELATE: out = pixelate(in, w, h, Math.max(4, Math.min(w, h) / 40)); break;
            case TV: out = tv(in, w, h); break;
            case LIGHT: out = light(in, w, h); break;
            case AVERAGE_BLUR: out = boxBlur(in, w, h, blurRadius(options)); break;
            case LOMO: out = lomo(in, w, h); break;
            case HDR: out = hdr(in, w, h); break;
            case SOFT_GLOW: out = softGlow(in, w, h); break;
            case GOTHAM: out = gotham(in); break;
            default: throw new IllegalArgumentException("unknown filter " + filter);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    private static int blurRadius(Object[] options) {
        int strength = 60;
        if (options != null && options.length > 0 && options[0] instanceof Number) {
            strength = ((Number) options[0]).intValue();
        }
        return Math.max(1, Math.min(6, strength / 40));
    }

    /** Glowing edges on black: each channel's change to the right and downward, doubled. */
    private static int[] neon(int[] in, int w, int h) {
        int[] out = new int[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = in[y * w + x];
                int right = in[y * w + Math.min(x + 1, w - 1)];
                int down = in[Math.min(y + 1, h - 1) * w + x];
                out[y * w + x] = argb(a(p),
                        2 * (Math.abs(r(p) - r(right)) + Math.abs(r(p) - r(down))),
                        2 * (Math.abs(g(p) - g(right)) + Math.abs(g(p) - g(down))),
                        2 * (Math.abs(b(p) - b(right)) + Math.abs(b(p) - b(down))));
            }
        }
        return out;
    }

    /** Square blocks filled with their average colour. */
    private static int[] pixelate(int[] in, int w, int h, int block) {
        int[] out = new int[in.length];
        for (int by = 0; by < h; by += block) {
            for (int bx = 0; bx < w; bx += block) {
                int ye = Math.min(by + block, h);
                int xe = Math.min(bx + block, w);
                long sa = 0, sr = 0, sg = 0, sb = 0;
                for (int y = by; y < ye; y++) {
                    for (int x = bx; x < xe; x++) {
                        int p = in[y * w + x];
                        sa += a(p); sr += r(p); sg += g(p); sb += b(p);
                    }
                }
                int n = (ye - by) * (xe - bx);
                int avg = argb((int) (sa / n), sr / n, sg / n, sb / n);
                for (int y = by; y < ye; y++) {
                    for (int x = bx; x < xe; x++) {
                        out[y * w + x] = avg;
                    }
                }
            }
        }
        return out;
    }

    /** Half-faded, slightly green colours with dark scan lines every other pair of rows. */
    private static int[] tv(int[] in, int w, int h) {
        int[] out = new int[in.length];
        for (int y = 0; y < h; y++) {
            double line = (y / 2) % 2 == 1 ? 0.55 : 1.0;
            for (int x = 0; x < w; x++) {
                int p = in[y * w + x];
                double grey = luma(p);
                out[y * w + x] = argb(a(p), (r(p) + grey) / 2 * line,
                        (g(p) + grey) / 2 * 1.08 * line, (b(p) + grey) / 2 * line);
            }
        }
        return out;
    }

    /** Lightened under a warm light that is strongest in the middle. */
    private static int[] light(int[] in, int w, int h) {
        int[] out = new int[in.length];
        double cx = w / 2.0, cy = h / 2.0, maxDist = Math.hypot(cx, cy);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = in[y * w + x];
                double lift = 0.15 + 0.45 * (1 - Math.hypot(x - cx, y - cy) / maxDist);
                out[y * w + x] = argb(a(p), r(p) + (255 - r(p)) * lift,
                        (g(p) + (255 - g(p)) * lift) * 0.94, (b(p) + (255 - b(p)) * lift) * 0.78);
            }
        }
        return out;
    }

    /** Stronger contrast and saturation, with corners darkened (vignette). */
    private static int[] lomo(int[] in, int w, int h) {
        int[] curve = new int[256];
        for (int v = 0; v < 256; v++) {
            curve[v] = (int) Math.round(255 * (1 - Math.cos(Math.PI * v / 255)) / 2);
        }
        int[] out = new int[in.length];
        double cx = w / 2.0, cy = h / 2.0, maxDist = Math.hypot(cx, cy);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = in[y * w + x];
                double d = Math.hypot(x - cx, y - cy) / maxDist;
                double vignette = 1 - 0.75 * d * d;
                out[y * w + x] = argb(a(p), curve[r(p)] * vignette, curve[g(p)] * vignette,
                        curve[b(p)] * vignette);
            }
        }
        return out;
    }

    /** Compressed tones (no pure white or black), boosted local detail and saturation. */
    private static int[] hdr(int[] in, int w, int h) {
        int[] blurred = boxBlur(in, w, h, 4);
        int[] out = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            int p = in[i];
            int q = blurred[i];
            double rr = 30 + 0.78 * r(p) + 1.5 * (r(p) - r(q));
            double gg = 30 + 0.78 * g(p) + 1.5 * (g(p) - g(q));
            double bb = 30 + 0.78 * b(p) + 1.5 * (b(p) - b(q));
            double grey = (rr + gg + bb) / 3;
            out[i] = argb(a(p), grey + (rr - grey) * 1.3, grey + (gg - grey) * 1.3,
                    grey + (bb - grey) * 1.3);
        }
        return out;
    }

    /** The picture screened with a wide blur of itself: dark lines and edges glow lighter. */
    private static int[] softGlow(int[] in, int w, int h) {
        int[] blurred = boxBlur(in, w, h, 5);
        int[] out = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            int p = in[i];
            int q = blurred[i];
            out[i] = argb(a(p), screen(r(p), r(q)), screen(g(p), g(q)), screen(b(p), b(q)));
        }
        return out;
    }

    /** Cold, mostly desaturated and contrasty, with a blue cast. */
    private static int[] gotham(int[] in) {
        int[] out = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            int p = in[i];
            double grey = luma(p);
            double rr = contrast(grey + (r(p) - grey) * 0.4);
            double gg = contrast(grey + (g(p) - grey) * 0.4);
            double bb = contrast(grey + (b(p) - grey) * 0.4);
            out[i] = argb(a(p), rr * 0.85, gg * 0.95, bb + 25);
        }
        return out;
    }

    /** Box blur of the given radius: a horizontal pass, then a vertical one. */
    private static int[] boxBlur(int[] in, int w, int h, int radius) {
        return blurPass(blurPass(in, w, h, radius, 1, 0), w, h, radius, 0, 1);
    }

    private static int[] blurPass(int[] in, int w, int h, int radius, int dx, int dy) {
        int[] out = new int[in.length];
        int n = 2 * radius + 1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sa = 0, sr = 0, sg = 0, sb = 0;
                for (int k = -radius; k <= radius; k++) {
                    int xx = Math.max(0, Math.min(w - 1, x + k * dx));
                    int yy = Math.max(0, Math.min(h - 1, y + k * dy));
                    int p = in[yy * w + xx];
                    sa += a(p); sr += r(p); sg += g(p); sb += b(p);
                }
                out[y * w + x] = argb(sa / n, sr / n, sg / n, sb / n);
            }
        }
        return out;
    }

    private static double screen(int c, int glow) {
        return 255 - (255 - c) * (255 - glow) / 255.0;
    }

    private static double contrast(double v) {
        return clamp((v - 128) * 1.25 + 128);
    }

    private static double luma(int p) {
        return 0.299 * r(p) + 0.587 * g(p) + 0.114 * b(p);
    }

    private static int a(int p) {
        return p >>> 24;
    }

    private static int r(int p) {
        return (p >> 16) & 0xff;
    }

    private static int g(int p) {
        return (p >> 8) & 0xff;
    }

    private static int b(int p) {
        return p & 0xff;
    }

    private static int argb(int a, double r, double g, double b) {
        return (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(double v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }
}

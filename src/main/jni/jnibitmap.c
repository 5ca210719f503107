/*
 * jnibitmap: the pixel work of the colouring screen (fills, brushes, picture filters and the undo
 * snapshots), for the native methods declared at the bottom of Coloring.java.
 *
 * Pixels are read and written only through android.graphics.Bitmap's own Java methods
 * (getWidth, getHeight, getPixels, setPixels), never through the NDK bitmap API, so the same code
 * runs on a phone and on a desktop JVM. Every pixel is a Java int 0xAARRGGBB. Bitmap.setPixels
 * refuses immutable bitmaps, so every call that changes pixels leaves an immutable bitmap as it
 * is (checked with isMutable) instead of throwing.
 *
 * The file has two halves: plain pixel functions working on an Image (a rectangle of a bitmap
 * copied into native memory), and thin JNI wrappers that copy the pixels out, call one of them
 * and copy the pixels back.
 */
#include <jni.h>
#include <limits.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define OPAQUE     0xFF000000u
#define WHITE      0xFFFFFFFFu
#define LINE_BLACK 0xFF000000u
/* Brushes and filterImg use the line test of the fills: black with threshold 240. */
#define LINE_THRESHOLD 240

/* A rectangle of a bitmap: w*h pixels, row by row, whose top-left pixel is (x, y) of the bitmap. */
typedef struct {
    uint32_t *pix;
    int x, y, w, h;
} Image;

/* ------------------------------------------------------------------------------------------ */
/* Small helpers                                                                              */
/* ------------------------------------------------------------------------------------------ */

static int clampi(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
static int absi(int v) { return v < 0 ? -v : v; }
static int red(uint32_t c) { return (c >> 16) & 0xFF; }
static int green(uint32_t c) { return (c >> 8) & 0xFF; }
static int blue(uint32_t c) { return c & 0xFF; }

static uint32_t rgb(int r, int g, int b) {
    return OPAQUE | ((uint32_t) r << 16) | ((uint32_t) g << 8) | (uint32_t) b;
}

/* Luminance 0.299 r + 0.587 g + 0.114 b, in thousandths (0..255000). */
static int luminance1000(uint32_t c) {
    return 299 * red(c) + 587 * green(c) + 114 * blue(c);
}

/*
 * The line test: a pixel belongs to the picture's lines when |dr| + |dg| + |db| against the line
 * colour is at most 255 - threshold. Alpha is ignored. With black and 240 that is "within 15 of
 * black", so 13,13,13 (39) is not a line pixel.
 */
static int is_line(uint32_t c, uint32_t line, int threshold) {
    int d = absi(red(c) - red(line)) + absi(green(c) - green(line)) + absi(blue(c) - blue(line));
    return d <= 255 - threshold;
}

static int is_black_line(uint32_t c) { return is_line(c, LINE_BLACK, LINE_THRESHOLD); }

/* Mixes over into under with weight a (0..255); the result is opaque. */
static uint32_t blend(uint32_t under, uint32_t over, int a) {
    int r = red(under) + (red(over) - red(under)) * a / 255;
    int g = green(under) + (green(over) - green(under)) * a / 255;
    int b = blue(under) + (blue(over) - blue(under)) * a / 255;
    return rgb(r, g, b);
}

/* Integer square root, so the library needs no libm. */
static uint32_t isqrt(uint64_t v) {
    uint64_t r = 0, bit = (uint64_t) 1 << 62;
    while (bit > v) bit >>= 2;
    while (bit) {
        if (v >= r + bit) {
            v -= r + bit;
            r = (r >> 1) + bit;
        } else {
            r >>= 1;
        }
        bit >>= 2;
    }
    return (uint32_t) r;
}

/* A fixed pseudo-random number per pixel position, for textures that must not flicker. */
static uint32_t pixel_hash(int x, int y) {
    uint32_t h = (uint32_t) x * 374761393u + (uint32_t) y * 668265263u;
    h = (h ^ (h >> 13)) * 1274126177u;
    return h ^ (h >> 16);
}

/* ------------------------------------------------------------------------------------------ */
/* Fills                                                                                      */
/* ------------------------------------------------------------------------------------------ */

typedef struct { int x, y; } Seed;
typedef struct { int minx, miny, maxx, maxy; } Box;

static int push_seed(Seed **stack, size_t *count, size_t *cap, int x, int y) {
    if (*count == *cap) {
        size_t ncap = *cap ? *cap * 2 : 256;
        Seed *n = (Seed *) realloc(*stack, ncap * sizeof(Seed));
        if (!n) return 0;
        *stack = n;
        *cap = ncap;
    }
    (*stack)[*count].x = x;
    (*stack)[*count].y = y;
    (*count)++;
    return 1;
}

/*
 * Marks in mask (w*h bytes, zeroed) the 4-connected region of non-line pixels around (sx, sy),
 * with an explicit stack of scanline seeds. Returns the number of pixels marked (0 for a seed
 * outside the image or on a line) and their bounding box.
 */
static size_t region_mask(const Image *img, int sx, int sy, uint32_t line, int threshold,
                          uint8_t *mask, Box *box) {
    int w = img->w, h = img->h;
    size_t count = 0, nseeds = 0, cap = 0;
    Seed *stack = NULL;

    if (sx < 0 || sy < 0 || sx >= w || sy >= h) return 0;
    if (is_line(img->pix[(size_t) sy * w + sx], line, threshold)) return 0;
    box->minx = box->maxx = sx;
    box->miny = box->maxy = sy;
    if (!push_seed(&stack, &nseeds, &cap, sx, sy)) return 0;

    while (nseeds > 0) {
        Seed s = stack[--nseeds];
        const uint32_t *row = img->pix + (size_t) s.y * w;
        uint8_t *mrow = mask + (size_t) s.y * w;
        int left = s.x, right = s.x, x, dy;
        if (mrow[s.x] || is_line(row[s.x], line, threshold)) continue;
        while (left > 0 && !mrow[left - 1] && !is_line(row[left - 1], line, threshold)) left--;
        while (right < w - 1 && !mrow[right + 1] && !is_line(row[right + 1], line, threshold)) right++;
        memset(mrow + left, 1, (size_t) (right - left + 1));
        count += (size_t) (right - left + 1);
        if (left < box->minx) box->minx = left;
        if (right > box->maxx) box->maxx = right;
        if (s.y < box->miny) box->miny = s.y;
        if (s.y > box->maxy) box->maxy = s.y;

        /* one seed per run of open pixels in the rows above and below the span */
        for (dy = -1; dy <= 1; dy += 2) {
            int ny = s.y + dy, inRun = 0;
            if (ny < 0 || ny >= h) continue;
            for (x = left; x <= right; x++) {
                size_t i = (size_t) ny * w + x;
                int open = !mask[i] && !is_line(img->pix[i], line, threshold);
                if (open && !inRun && !push_seed(&stack, &nseeds, &cap, x, ny)) {
                    free(stack);
                    return count;
                }
                inRun = open;
            }
        }
    }
    free(stack);
    return count;
}

/* Fills the region around (x, y) with the opaque colour; a seed on a line does nothing. */
static void flood_fill(Image *img, int x, int y, uint32_t colour, uint32_t line, int threshold) {
    size_t n = (size_t) img->w * img->h, i;
    uint8_t *mask = (uint8_t *) calloc(n, 1);
    Box box;
    if (!mask) return;
    if (region_mask(img, x, y, line, threshold, mask, &box) > 0)
        for (i = 0; i < n; i++)
            if (mask[i]) img->pix[i] = colour | OPAQUE;
    free(mask);
}

/*
 * Fills the region with a gradient from c1 to c2 over its bounding box: mode 2 left to right,
 * mode 3 radial from the tapped point (c1) to the farthest region pixel (c2), every other mode
 * top to bottom.
 */
static void flood_fill_gradient(Image *img, int sx, int sy, int mode, uint32_t c1, uint32_t c2,
                                uint32_t line, int threshold) {
    int w = img->w, x, y;
    uint8_t *mask = (uint8_t *) calloc((size_t) w * img->h, 1);
    uint64_t maxd2 = 0;
    uint32_t span = 0;
    Box box;
    if (!mask) return;
    if (region_mask(img, sx, sy, line, threshold, mask, &box) == 0) {
        free(mask);
        return;
    }
    if (mode == 3) {
        for (y = box.miny; y <= box.maxy; y++)
            for (x = box.minx; x <= box.maxx; x++) {
                uint64_t d2 = (uint64_t) ((x - sx) * (x - sx)) + (uint64_t) ((y - sy) * (y - sy));
                if (mask[(size_t) y * w + x] && d2 > maxd2) maxd2 = d2;
            }
        span = isqrt(maxd2);
    } else if (mode == 2) {
        span = (uint32_t) (box.maxx - box.minx);
    } else {
        span = (uint32_t) (box.maxy - box.miny);
    }

    for (y = box.miny; y <= box.maxy; y++)
        for (x = box.minx; x <= box.maxx; x++) {
            size_t i = (size_t) y * w + x;
            uint32_t pos;
            int t;
            if (!mask[i]) continue;
            if (mode == 3)
                pos = isqrt((uint64_t) ((x - sx) * (x - sx)) + (uint64_t) ((y - sy) * (y - sy)));
            else if (mode == 2)
                pos = (uint32_t) (x - box.minx);
            else
                pos = (uint32_t) (y - box.miny);
            t = span ? (int) ((uint64_t) pos * 255 / span) : 0;
            img->pix[i] = blend(c1, c2, t);
        }
    free(mask);
}

/* ------------------------------------------------------------------------------------------ */
/* Brushes                                                                                    */
/* ------------------------------------------------------------------------------------------ */

/*
 * One dab of diameter size centred at (cx, cy), in bitmap coordinates, clipped to the image
 * rectangle. A pixel is inside when (2dx)^2 + (2dy)^2 <= size^2. Line pixels never change.
 * pattern 0 (and unknown patterns): solid colour;
 * pattern 1: soft edge, full colour out to half the radius, then blended with the pixel under it
 *            with a weight falling linearly to 0 at the rim;
 * pattern 2: spray, only pixels whose position hash falls in the lowest 3/8 are painted;
 * pattern 3: chalk hatch, diagonal stripes ((x + y) mod 4 < 2) with 1/8 of them left out by the
 *            position hash.
 */
static void brush_dab(Image *img, int cx, int cy, uint32_t colour, int pattern, int size) {
    int r, x, y, x0, x1, y0, y1;
    uint64_t s2;
    if (size < 1) size = 1;
    r = size / 2 + 1;
    s2 = (uint64_t) size * size;
    colour |= OPAQUE;
    x0 = cx - r > img->x ? cx - r : img->x;
    y0 = cy - r > img->y ? cy - r : img->y;
    x1 = cx + r < img->x + img->w - 1 ? cx + r : img->x + img->w - 1;
    y1 = cy + r < img->y + img->h - 1 ? cy + r : img->y + img->h - 1;

    for (y = y0; y <= y1; y++)
        for (x = x0; x <= x1; x++) {
            uint32_t *p = img->pix + (size_t) (y - img->y) * img->w + (x - img->x);
            uint64_t d2 = (uint64_t) (4 * (x - cx) * (x - cx)) + (uint64_t) (4 * (y - cy) * (y - cy));
            if (d2 > s2 || is_black_line(*p)) continue;
            switch (pattern) {
                case 1: {
                    int d = (int) isqrt(d2);    /* distance from the centre, doubled */
                    int a = size > 1 ? 255 * (size - d) * 2 / size : 255;
                    if (a >= 255) *p = colour;
                    else if (a > 0) *p = blend(*p, colour, a);
                    break;
                }
                case 2:
                    if ((pixel_hash(x, y) & 7) < 3) *p = colour;
                    break;
                case 3:
                    if (((x + y) & 3) < 2 && (pixel_hash(x, y) & 7) != 0) *p = colour;
                    break;
                default:
                    *p = colour;
                    break;
            }
        }
}

/* Dabs along the segment (x1, y1)-(x2, y2), both ends included, about size/4 (at least 1) apart. */
static void brush_line(Image *img, int x1, int y1, int x2, int y2, uint32_t colour, int pattern,
                       int size) {
    int dx = x2 - x1, dy = y2 - y1, step = size / 4, n, i;
    uint32_t len = isqrt((uint64_t) ((int64_t) dx * dx + (int64_t) dy * dy));
    if (step < 1) step = 1;
    n = (int) ((len + (uint32_t) step - 1) / (uint32_t) step);
    if (n < 1) n = 1;
    for (i = 0; i <= n; i++) {
        /* rounded to the nearest pixel */
        int px = x1 + (int) (((int64_t) 2 * dx * i + (dx >= 0 ? n : -n)) / (2 * n));
        int py = y1 + (int) (((int64_t) 2 * dy * i + (dy >= 0 ? n : -n)) / (2 * n));
        brush_dab(img, px, py, colour, pattern, size);
    }
}

/* ------------------------------------------------------------------------------------------ */
/* Whole-picture filters                                                                      */
/* ------------------------------------------------------------------------------------------ */

/*
 * Readies a catalog picture: fully transparent pixels become white, other pixels are laid over
 * white (no change for opaque ones), and then everything with a luminance below 128 becomes
 * line black. The result is opaque.
 */
static void prepare_image(Image *img) {
    size_t n = (size_t) img->w * img->h, i;
    for (i = 0; i < n; i++) {
        uint32_t c = img->pix[i];
        int a = (int) (c >> 24);
        if (a == 0) c = WHITE;
        else if (a < 255) c = blend(WHITE, c, a);
        img->pix[i] = luminance1000(c) < 128000 ? LINE_BLACK : (c | OPAQUE);
    }
}

/*
 * Turns a photo into black lines on white: Sobel on the luminance (|gx| + |gy|, 0..2040, edges
 * clamped); a pixel becomes black when the magnitude reaches 200 - strength * 176 / 255, that is
 * 200 at strength 0 (a sharp step of 50 in luminance) down to 24 at 255 (strength clamped to
 * 0..255). Everything else is white.
 */
static void import_filter(Image *img, int strength) {
    int w = img->w, h = img->h, x, y, cut;
    size_t n = (size_t) w * h, i;
    int *lum = (int *) malloc(n * sizeof(int));
    if (!lum || w == 0 || h == 0) {
        free(lum);
        return;
    }
    for (i = 0; i < n; i++) lum[i] = luminance1000(img->pix[i]) / 1000;
    cut = 200 - clampi(strength, 0, 255) * 176 / 255;

    for (y = 0; y < h; y++) {
        const int *up = lum + (size_t) (y > 0 ? y - 1 : y) * w;
        const int *mid = lum + (size_t) y * w;
        const int *down = lum + (size_t) (y < h - 1 ? y + 1 : y) * w;
        for (x = 0; x < w; x++) {
            int l = x > 0 ? x - 1 : x, r = x < w - 1 ? x + 1 : x;
            int gx = (up[r] + 2 * mid[r] + down[r]) - (up[l] + 2 * mid[l] + down[l]);
            int gy = (down[l] + 2 * down[x] + down[r]) - (up[l] + 2 * up[x] + up[r]);
            img->pix[(size_t) y * w + x] = absi(gx) + absi(gy) >= cut ? LINE_BLACK : WHITE;
        }
    }
    free(lum);
}

/* Chessboard distance of every pixel to the nearest line pixel (0 on lines), capped at 255. */
static void line_distance(const Image *img, uint8_t *dist) {
    int w = img->w, h = img->h, x, y;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            size_t i = (size_t) y * w + x;
            int d = is_black_line(img->pix[i]) ? 0 : 255;
            if (d && x > 0 && dist[i - 1] + 1 < d) d = dist[i - 1] + 1;
            if (d && y > 0) {
                if (dist[i - w] + 1 < d) d = dist[i - w] + 1;
                if (x > 0 && dist[i - w - 1] + 1 < d) d = dist[i - w - 1] + 1;
                if (x < w - 1 && dist[i - w + 1] + 1 < d) d = dist[i - w + 1] + 1;
            }
            dist[i] = (uint8_t) d;
        }
    for (y = h - 1; y >= 0; y--)
        for (x = w - 1; x >= 0; x--) {
            size_t i = (size_t) y * w + x;
            int d = dist[i];
            if (d && x < w - 1 && dist[i + 1] + 1 < d) d = dist[i + 1] + 1;
            if (d && y < h - 1) {
                if (dist[i + w] + 1 < d) d = dist[i + w] + 1;
                if (x > 0 && dist[i + w - 1] + 1 < d) d = dist[i + w - 1] + 1;
                if (x < w - 1 && dist[i + w + 1] + 1 < d) d = dist[i + w + 1] + 1;
            }
            dist[i] = (uint8_t) d;
        }
}

/* Average colour of the non-line pixels in the 5x5 window around (x, y), white if there are none. */
static uint32_t background_near(const Image *img, const uint8_t *dist, int x, int y) {
    int r = 0, g = 0, b = 0, n = 0, i, j;
    for (j = y - 2; j <= y + 2; j++)
        for (i = x - 2; i <= x + 2; i++) {
            size_t k;
            if (i < 0 || j < 0 || i >= img->w || j >= img->h) continue;
            k = (size_t) j * img->w + i;
            if (dist[k] == 0) continue;
            r += red(img->pix[k]);
            g += green(img->pix[k]);
            b += blue(img->pix[k]);
            n++;
        }
    return n ? rgb(r / n, g / n, b / n) : WHITE;
}

/* Dark, saturated line colours of style 8, one per 24 px band of x + y. */
static const uint32_t rainbow[6] = {
    0xFFD01010u, 0xFFE07000u, 0xFFB09000u, 0xFF109020u, 0xFF1040D0u, 0xFF8020B0u
};

/*
 * Redraws the lines (the pixels within 15 of black) in one of nine styles; 0 and unknown styles
 * change nothing. d is the distance to the nearest line pixel.
 * 1 thick: pixels with d <= 1 become black;
 * 2 grey: line pixels become 140,140,140;
 * 3 brown: line pixels become 139,69,19;
 * 4 blue: line pixels become 30,60,200;
 * 5 dashed: line pixels in the 3x3 cells (x/3, y/3) whose hash is divisible by 3 take the average
 *   colour of the non-line pixels around them (white if none);
 * 6 outlined: line pixels become white, pixels with d 1..2 black, so each line turns into a
 *   hollow double line;
 * 7 glow: lines stay, pixels with d 1..4 are blended towards gold 255,200,0 with weight
 *   200 * (5 - d) / 4;
 * 8 rainbow: line pixels take rainbow[((x + y) / 24) mod 6];
 * 9 pencil: line pixels become grey 50 + hash(x, y) mod 90.
 */
static void filter_lines(Image *img, int style) {
    int w = img->w, h = img->h, x, y;
    uint8_t *dist;
    if (style < 1 || style > 9 || w == 0 || h == 0) return;
    dist = (uint8_t *) malloc((size_t) w * h);
    if (!dist) return;
    line_distance(img, dist);

    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            size_t i = (size_t) y * w + x;
            int d = dist[i];
            uint32_t *p = img->pix + i;
            switch (style) {
                case 1:
                    if (d <= 1) *p = LINE_BLACK;
                    break;
                case 2:
                    if (d == 0) *p = rgb(140, 140, 140);
                    break;
                case 3:
                    if (d == 0) *p = rgb(139, 69, 19);
                    break;
                case 4:
                    if (d == 0) *p = rgb(30, 60, 200);
                    break;
                case 5:
                    if (d == 0 && pixel_hash(x / 3, y / 3) % 3 == 0)
                        *p = background_near(img, dist, x, y);
                    break;
                case 6:
                    if (d == 0) *p = WHITE;
                    else if (d <= 2) *p = LINE_BLACK;
                    break;
                case 7:
                    if (d >= 1 && d <= 4) *p = blend(*p, rgb(255, 200, 0), 200 * (5 - d) / 4);
                    break;
                case 8:
                    if (d == 0) *p = rainbow[((x + y) / 24) % 6];
                    break;
                default: /* 9 */
                    if (d == 0) {
                        int g = 50 + (int) (pixel_hash(x, y) % 90);
                        *p = rgb(g, g, g);
                    }
                    break;
            }
        }
    free(dist);
}

/* ------------------------------------------------------------------------------------------ */
/* JNI: pixels in and out through Bitmap's Java methods                                       */
/* ------------------------------------------------------------------------------------------ */

/*
 * Reads the bitmap's size. With edit set, an immutable bitmap (setPixels would throw) counts as a
 * failure, so the entry points that change pixels leave such a bitmap as it is.
 */
static int bitmap_size(JNIEnv *env, jobject bitmap, int edit, int *w, int *h) {
    jclass cls;
    jmethodID getWidth, getHeight, isMutable;
    if (bitmap == NULL) return 0;
    cls = (*env)->GetObjectClass(env, bitmap);
    getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    isMutable = edit ? (*env)->GetMethodID(env, cls, "isMutable", "()Z") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    if (!getWidth || !getHeight || (edit && !isMutable)) return 0;
    if (edit && (!(*env)->CallBooleanMethod(env, bitmap, isMutable) || (*env)->ExceptionCheck(env)))
        return 0;
    *w = (*env)->CallIntMethod(env, bitmap, getWidth);
    if ((*env)->ExceptionCheck(env)) return 0;
    *h = (*env)->CallIntMethod(env, bitmap, getHeight);
    if ((*env)->ExceptionCheck(env)) return 0;
    return *w > 0 && *h > 0;
}

/* Calls getPixels (store 0) or setPixels (store 1) for img's rectangle; returns 0 on failure. */
static int transfer_pixels(JNIEnv *env, jobject bitmap, Image *img, int store) {
    jsize n = (jsize) img->w * img->h;
    jintArray arr = (*env)->NewIntArray(env, n);
    jclass cls;
    jmethodID method;
    int ok = 0;
    if (arr == NULL) return 0;
    cls = (*env)->GetObjectClass(env, bitmap);
    method = (*env)->GetMethodID(env, cls, store ? "setPixels" : "getPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (method) {
        if (store) (*env)->SetIntArrayRegion(env, arr, 0, n, (const jint *) img->pix);
        (*env)->CallVoidMethod(env, bitmap, method, arr, 0, img->w, img->x, img->y, img->w, img->h);
        ok = !(*env)->ExceptionCheck(env);
        if (ok && !store) (*env)->GetIntArrayRegion(env, arr, 0, n, (jint *) img->pix);
    }
    (*env)->DeleteLocalRef(env, arr);
    return ok;
}

/*
 * Copies the bitmap's rectangle [x0..x1] x [y0..y1], clipped to the bitmap, into img. Returns 0
 * (nothing to free) when the rectangle is empty, the bitmap is immutable and edit is set, or on
 * error.
 */
static int load_pixels(JNIEnv *env, jobject bitmap, int edit, Image *img, int x0, int y0, int x1,
                       int y1) {
    int bw, bh;
    if (!bitmap_size(env, bitmap, edit, &bw, &bh)) return 0;
    x0 = clampi(x0, 0, bw);
    y0 = clampi(y0, 0, bh);
    x1 = clampi(x1, -1, bw - 1);
    y1 = clampi(y1, -1, bh - 1);
    if (x1 < x0 || y1 < y0) return 0;
    img->x = x0;
    img->y = y0;
    img->w = x1 - x0 + 1;
    img->h = y1 - y0 + 1;
    img->pix = (uint32_t *) malloc((size_t) img->w * img->h * sizeof(uint32_t));
    if (!img->pix) return 0;
    if (!transfer_pixels(env, bitmap, img, 0)) {
        free(img->pix);
        return 0;
    }
    return 1;
}

static int load_all_pixels(JNIEnv *env, jobject bitmap, int edit, Image *img) {
    return load_pixels(env, bitmap, edit, img, 0, 0, INT_MAX, INT_MAX);
}

/* Writes img back into the bitmap and frees it. */
static void store_pixels(JNIEnv *env, jobject bitmap, Image *img) {
    transfer_pixels(env, bitmap, img, 1);
    free(img->pix);
    img->pix = NULL;
}

JNIEXPORT void JNICALL Java_com_telnevio_coloring_Coloring_floodFill(
        JNIEnv *env, jclass clazz, jobject bitmap, jint x, jint y, jint colour, jint lineColour,
        jint threshold) {
    Image img;
    (void) clazz;
    if (!load_all_pixels(env, bitmap, 1, &img)) return;
    flood_fill(&img, x, y, (uint32_t) colour, (uint32_t) lineColour, threshold);
    store_pixels(env, bitmap, &img);
}

JNIEXPORT void JNICALL Java_com_telnevio_coloring_Coloring_floodFillGradient(
        JNIEnv *env, jclass clazz, jobject bitmap, jint x, jint y, jint mode, jint colour1,
        jint colour2, jint lineColour, jint threshold) {
    Image img;
    (void) clazz;
    if (!load_all_pixels(env, bitmap, 1, &img)) return;
    flood_fill_gradient(&img, x, y, mode, (uint32_t) colour1, (uint32_t) colour2,
                        (uint32_t) lineColour, threshold);
    store_pixels(env, bitmap, &img);
}

JNIEXPORT void JNICALL Java_com_telnevio_coloring_Coloring_drawingKarandash(
        JNIEnv *env, jclass clazz, jobject bitmap, jint x, jint y, jint colour, jint pattern,
        jint size) {
    Image img;
    int r = (size < 1 ? 1 : size) / 2 + 1;
    (void) clazz;
    if (!load_pixels(env, bitmap, 1, &img, x - r, y - r, x + r, y + r)) return;
    brush_dab(&img, x, y, (uint32_t) colour, pattern, size);
    store_pixels(env, bitmap, &img);
}

JNIEXPORT void JNICALL Java_com_telnevio_coloring_Coloring_floodCircle(
        JNIEnv *env, jclass clazz, jobject bitmap, jint x1, jint y1, jint x2, jint y2,
        jint colour, jint pattern, jint size) {
    Image img;
    int r = (size < 1 ? 1 : size) / 2 + 1;
    (void) clazz;
    if (!load_pixels(env, bitmap, 1, &img, (x1 < x2 ? x1 : x2) - r, (y1 < y2 ? y1 : y2) - r,
                     (x1 > x2 ? x1 : x2) + r, (y1 > y2 ? y1 : y2) + r))
        return;
    brush_line(&img, x1, y1, x2, y2, (uint32_t) colour, pattern, size);
    store_pixels(env, bitmap, &img);
}

JNIEXPORT void JNICALL Java_com_telnevio_coloring_Coloring_preparedImg(
        JNIEnv *env, jclass clazz, jobject bitmap) {
    Image img;
    (void) clazz;
    if (!load_all_pixels(env, bitmap, 1, &img)) return;
    prepare_image(&img);
    store_pixels(env, bitmap, &img);
}

JNIEXPORT void JNICALL Java_com_telnevio_coloring_Coloring_importFilter(
        JNIEnv *env, jclass clazz, jobject bitmap, jint strength) {
    Image img;
    (void) clazz;
    if (!load_all_pixels(env, bitmap, 1, &img)) return;
    import_filter(&img, strength);
    store_pixels(env, bitmap, &img);
}

JNIEXPORT void JNICALL Java_com_telnevio_coloring_Coloring_filterImg(
        JNIEnv *env, jclass clazz, jobject bitmap, jint style, jint unused) {
    Image img;
    (void) clazz;
    (void) unused;
    if (style < 1 || style > 9) return;
    if (!load_all_pixels(env, bitmap, 1, &img)) return;
    filter_lines(&img, style);
    store_pixels(env, bitmap, &img);
}

/* ------------------------------------------------------------------------------------------ */
/* Undo snapshots: a malloc'ed block of { int32 width, int32 height, width*height pixels }     */
/* handed to Java as a direct ByteBuffer.                                                     */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jobject JNICALL Java_com_telnevio_coloring_Coloring_jniStoreBitmapData(
        JNIEnv *env, jclass clazz, jobject bitmap) {
    Image img;
    int32_t *block;
    size_t bytes;
    jobject buffer;
    (void) clazz;
    if (!load_all_pixels(env, bitmap, 0, &img)) return NULL;
    bytes = 2 * sizeof(int32_t) + (size_t) img.w * img.h * sizeof(uint32_t);
    block = (int32_t *) malloc(bytes);
    if (!block) {
        free(img.pix);
        return NULL;
    }
    block[0] = img.w;
    block[1] = img.h;
    memcpy(block + 2, img.pix, (size_t) img.w * img.h * sizeof(uint32_t));
    free(img.pix);
    buffer = (*env)->NewDirectByteBuffer(env, block, (jlong) bytes);
    if (buffer == NULL) free(block);
    return buffer;
}

/* Writes the snapshot into bitmap (the overlapping part when the sizes differ) and returns it. */
JNIEXPORT jobject JNICALL Java_com_telnevio_coloring_Coloring_jniGetBitmapFromStoredBitmapData(
        JNIEnv *env, jclass clazz, jobject bitmap, jobject data) {
    int32_t *block;
    int bw, bh, y;
    Image img;
    (void) clazz;
    if (data == NULL || !bitmap_size(env, bitmap, 1, &bw, &bh)) return bitmap;
    block = (int32_t *) (*env)->GetDirectBufferAddress(env, data);
    if (block == NULL || (*env)->GetDirectBufferCapacity(env, data) < (jlong) (2 * sizeof(int32_t))
        || (*env)->GetDirectBufferCapacity(env, data)
           < (jlong) (2 * sizeof(int32_t) + (size_t) block[0] * block[1] * sizeof(uint32_t)))
        return bitmap;
    img.x = 0;
    img.y = 0;
    img.w = block[0] < bw ? block[0] : bw;
    img.h = block[1] < bh ? block[1] : bh;
    if (img.w <= 0 || img.h <= 0) return bitmap;
    img.pix = (uint32_t *) malloc((size_t) img.w * img.h * sizeof(uint32_t));
    if (!img.pix) return bitmap;
    for (y = 0; y < img.h; y++)
        memcpy(img.pix + (size_t) y * img.w, (uint32_t *) (block + 2) + (size_t) y * block[0],
               (size_t) img.w * sizeof(uint32_t));
    store_pixels(env, bitmap, &img);
    return bitmap;
}

JNIEXPORT void JNICALL Java_com_telnevio_coloring_Coloring_jniFreeBitmapData(
        JNIEnv *env, jclass clazz, jobject data) {
    void *block;
    (void) clazz;
    if (data == NULL) return;
    block = (*env)->GetDirectBufferAddress(env, data);
    free(block);
}

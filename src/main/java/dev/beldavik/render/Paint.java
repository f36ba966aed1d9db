package dev.beldavik.render;

/**
 * Analytic rounded-rectangle rasterizer over the {@link ShapeBatch} quad batcher. Corner pixels
 * are painted with anti-aliased coverage; flat spans and interior slabs become single quads.
 */
final class Paint {
    private Paint() {
    }

    /** Scales a {@code 0xAARRGGBB} color's alpha by {@code mul} (clamped to 0..1). */
    static int alpha(int argb, float mul) {
        // Example: alpha 0x80 with mul 0.5 gives 0x40. RGB bits pass through untouched.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, mul)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Linear blend of two {@code 0xAARRGGBB} colors, alpha included. */
    static int lerpColor(int a, int b, float t) {
        // Alpha uses >>> 24 so values of 0x80 and above stay positive. Callers keep t within 0..1
        // (rowColor clamps it), which keeps each channel within 0..255.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF, aa = a >>> 24;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF, ba = b >>> 24;
        return (Math.round(aa + (ba - aa) * t) << 24)
                | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    /** Anti-aliased coverage of pixel (i, j) inside a corner of radius {@code r}. */
    static float cornerCoverage(int i, int j, float r) {
        // The corner circle is centred at (r, r) and coverage ramps linearly over one pixel of
        // distance. Example with r = 4: pixel (1, 1) gives dx = dy = 2.5, d ≈ 3.54 and coverage ≈
        // 0.96. Pixel (0, 0) gives d ≈ 4.95, so coverage clamps to 0. Columns at or past r get dx
        // = 0, so only the row distance counts there.
        float dx = Math.max(r - (i + 0.5f), 0f);
        float dy = Math.max(r - (j + 0.5f), 0f);
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        return Math.max(0f, Math.min(1f, r - d + 0.5f));
    }

    static void roundedRect(ShapeBatch g, float x, float y, float w, float h, float radius,
                            int argb) {
        roundedRect(g, x, y, w, h, radius, argb, argb);
    }

    /**
     * Vertical-gradient rounded rectangle: rows lerp {@code top}→{@code bottom} linearly.
     */
    static void roundedRect(ShapeBatch g, float x, float y, float w, float h, float radius,
                            int top, int bottom) {
        int x0 = Math.round(x), y0 = Math.round(y);
        int x1 = Math.round(x + w), y1 = Math.round(y + h);
        int pw = x1 - x0;
        int ph = y1 - y0;
        // Nothing is drawn for a rectangle that snaps to zero size, or when both colors have zero
        // alpha.
        if (pw <= 0 || ph <= 0 || ((top | bottom) >>> 24) == 0) {
            return;
        }
        // The radius is capped at half the shorter pixel side so opposite corners never overlap.
        // Example: pw = 10, ph = 6, radius = 8 gives r = 3.
        float r = Math.max(0f, Math.min(radius, Math.min(pw, ph) / 2f));
        int rc = (int) Math.ceil(r);
        // Interior slab between the corner bands: one quad, no per-row work.
        if (ph - 2 * rc > 0) {
            // The slab's gradient ends are sampled at its own top and bottom edges, so it
            // continues the colors of the corner rows.
            g.fill(x0, y0 + rc, x1, y1 - rc,
                    rowColor(top, bottom, rc, ph), rowColor(top, bottom, ph - rc, ph));
        }
        for (int j = 0; j < rc; j++) {
            int rowTop = y0 + j;
            int rowBottom = y1 - 1 - j;
            if (rowBottom < rowTop) {
                break;
            }
            // First column from the edge that is fully covered.
            int solid = 0;
            // Column rc always has full coverage (dx is 0 there and coverage becomes j + 1), so
            // this scan stops at most at rc.
            while (solid <= rc && cornerCoverage(solid, j, r) < 1f) {
                solid++;
            }
            paintRow(g, x0, x1, rowTop, solid, j, r, pw, rowColor(top, bottom, j + 0.5f, ph));
            // With an odd height the middle row is both rowTop and rowBottom, and it is painted
            // only once.
            if (rowBottom != rowTop) {
                paintRow(g, x0, x1, rowBottom, solid, j, r, pw,
                        rowColor(top, bottom, ph - j - 0.5f, ph));
            }
        }
    }

    private static void paintRow(ShapeBatch g, int x0, int x1, int y, int solid, int j, float r,
                                 int pw, int color) {
        // The i < pw / 2 bound keeps the mirrored left and right corner pixels from overlapping on
        // narrow rectangles.
        for (int i = 0; i < solid && i < pw / 2; i++) {
            float cov = cornerCoverage(i, j, r);
            if (cov <= 0f) {
                continue;
            }
            int c = alpha(color, cov);
            pixel(g, x0 + i, y, c);
            pixel(g, x1 - 1 - i, y, c);
        }
        if (x0 + solid < x1 - solid) {
            g.fill(x0 + solid, y, x1 - solid, y + 1, color);
        }
    }

    /**
     * Stroke (ring) version: the band between the rounded outer boundary and the same boundary
     * inset by {@code thickness}, with the inner corner radius shrunk by {@code thickness}.
     */
    static void roundedRing(ShapeBatch g, float x, float y, float w, float h, float radius,
                            float thickness, int top, int bottom) {
        int x0 = Math.round(x), y0 = Math.round(y);
        int x1 = Math.round(x + w), y1 = Math.round(y + h);
        int pw = x1 - x0;
        int ph = y1 - y0;
        if (pw <= 0 || ph <= 0 || ((top | bottom) >>> 24) == 0) {
            return;
        }
        float r = Math.max(0f, Math.min(radius, Math.min(pw, ph) / 2f));
        int rc = (int) Math.ceil(r);
        // The stroke is at least one pixel thick.
        int t = Math.max(1, Math.round(thickness));
        float inner = Math.max(0f, r - t);
        // Rows painted one by one: the corner bands, or the whole stroke when it is thicker.
        int band = Math.max(rc, t);
        // Interior band between those rows: two strips, no per-row work.
        if (ph - 2 * band > 0) {
            int ct = rowColor(top, bottom, band, ph);
            int cb = rowColor(top, bottom, ph - band, ph);
            g.fill(x0, y0 + band, x0 + t, y1 - band, ct, cb);
            g.fill(x1 - t, y0 + band, x1, y1 - band, ct, cb);
        }
        for (int j = 0; j < band; j++) {
            int rowTop = y0 + j;
            int rowBottom = y1 - 1 - j;
            if (rowBottom < rowTop) {
                break;
            }
            int ct = rowColor(top, bottom, j + 0.5f, ph);
            int cb = rowColor(top, bottom, ph - j - 0.5f, ph);
            for (int i = 0; i < rc && i < pw / 2; i++) {
                float outer = cornerCoverage(i, j, r);
                // The inner corner circle is inset by t on both axes. Pixels within t of the top
                // or left edge have no inner cut, so they keep full outer coverage and form the
                // stroke.
                float in = i >= t && j >= t ? cornerCoverage(i - t, j - t, inner) : 0f;
                float cov = outer - in;
                if (cov <= 0f) {
                    continue;
                }
                pixel(g, x0 + i, rowTop, alpha(ct, cov));
                pixel(g, x1 - 1 - i, rowTop, alpha(ct, cov));
                if (rowBottom != rowTop) {
                    pixel(g, x0 + i, rowBottom, alpha(cb, cov));
                    pixel(g, x1 - 1 - i, rowBottom, alpha(cb, cov));
                }
            }
            // Flat spans along the top/bottom rows, between the corner bands.
            if (j < t) {
                if (x0 + rc < x1 - rc) {
                    g.fill(x0 + rc, rowTop, x1 - rc, rowTop + 1, ct);
                    if (rowBottom != rowTop) {
                        g.fill(x0 + rc, rowBottom, x1 - rc, rowBottom + 1, cb);
                    }
                }
            }
        }
    }

    /**
     * Soft drop shadow as stepped concentric layers of translucent black.
     */
    static void shadow(ShapeBatch g, float x, float y, float w, float h, float radius,
                       float spread, float strength) {
        // The shadow is drawn in at least one layer. Each layer carries strength / layers, so the
        // alpha piles up where layers overlap. Example: spread 4 and strength 0.4 give 4 layers of
        // alpha 26 each.
        int layers = Math.max(1, Math.round(spread));
        if (strength <= 0f || layers <= 0) {
            return;
        }
        float perLayer = strength / layers;
        for (int k = layers; k >= 1; k--) {
            int a = Math.max(1, Math.round(255 * perLayer));
            // Layers run from largest to smallest and are shifted down by spread * 0.15, for
            // example 0.6 px at spread 4.
            roundedRect(g, x - k, y - k + spread * 0.15f, w + k * 2, h + k * 2, radius + k,
                    a << 24);
        }
    }

    /** Filled isoceles triangle pointing left or right. */
    static void triangle(ShapeBatch g, float x, float y, float w, float h, boolean pointLeft,
                         int argb) {
        int rowStart = (int) Math.floor(y);
        int rowEnd = (int) Math.ceil(y + h);
        float mid = y + h / 2f;
        for (int row = rowStart; row < rowEnd; row++) {
            // t is 1 at the vertical middle and 0 at the top and bottom, so the row length w * t
            // traces the two slanted edges.
            float t = 1f - Math.abs(row + 0.5f - mid) / (h / 2f);
            if (t <= 0f) {
                continue;
            }
            float len = w * t;
            int full = (int) len;
            float frac = len - full;
            if (pointLeft) {
                int right = Math.round(x + w);
                if (full > 0) {
                    g.fill(right - full, row, right, row + 1, argb);
                }
                // The fractional tip pixel is drawn at partial alpha, and tips below 2% are
                // skipped. Example: len 0.6 gives one pixel at 60% alpha.
                if (frac > 0.02f) {
                    pixel(g, right - full - 1, row, alpha(argb, frac));
                }
            } else {
                int left = Math.round(x);
                if (full > 0) {
                    g.fill(left, row, left + full, row + 1, argb);
                }
                if (frac > 0.02f) {
                    pixel(g, left + full, row, alpha(argb, frac));
                }
            }
        }
    }

    private static int rowColor(int top, int bottom, float row, int height) {
        if (top == bottom) {
            return top;
        }
        // height is always positive here, because callers return early when ph <= 0.
        return lerpColor(top, bottom, Math.max(0f, Math.min(1f, row / height)));
    }

    private static void pixel(ShapeBatch g, int x, int y, int argb) {
        if ((argb >>> 24) != 0) {
            g.fill(x, y, x + 1, y + 1, argb);
        }
    }
}

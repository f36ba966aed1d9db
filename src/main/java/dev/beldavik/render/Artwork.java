package dev.beldavik.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.beldavik.BeldaVikClient;
import dev.beldavik.media.TrackInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

/**
 * Fetches and owns the current album art, as ready-to-blit textures.
 * <p>
 * Covers are decoded once and baked into rounded textures with a 1px border of replicated edge
 * pixels, so filtering at the edges doesn't pull in anything from outside the image.
 */
final class Artwork {
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * The art currently wanted: a path, a URL or a "lookup:" key, null when there is none.
     */
    private String source;
    private CompletableFuture<Decoded> pending;
    private Decoded image;

    /** Decoded opaque square ARGB plus its accent color, computed off the game thread. */
    private record Decoded(int[] argb, int size, int accent) {}

    /** Rounded textures for the sizes currently being shown; pixel size + corner radius identify one. */
    private final Map<Long, Identifier> textures = new HashMap<>();
    private int textureCounter;

    /** Dominant color of the current art, used as the accent. */
    int accent = 0xFFE5E5EA;

    private static final String LOOKUP = "lookup:";
    /** How long a track must go without reported art before the online lookup starts. */
    private static final long LOOKUP_DELAY_NANOS = 2_500_000_000L;
    /** The current track and when it was first seen, to tell brief gaps in art from players that report none. */
    private String trackId;
    private long trackSeenAt;
    /** Padding texels on each side of a baked texture. */
    static final int BORDER = 1;

    /** Switches to the current track's art and picks up finished loads; cheap enough to call often. */
    void update(TrackInfo track, boolean onlineFallback) {
        String wanted = null;
        if (track != null) {
            // The timer restarts only on a new id, so art dropping out mid-track doesn't reset the
            // lookup delay.
            if (!track.id().equals(trackId)) {
                trackId = track.id();
                trackSeenAt = System.nanoTime();
            }

            if (track.artwork() != null) wanted = track.artwork();
            // Players that report no cover get an online lookup, but only once the track has gone
            // a while without one.
            else if (onlineFallback && System.nanoTime() - trackSeenAt > LOOKUP_DELAY_NANOS) {
                // The key holds artist and title, e.g. "lookup:Band\nSong", so a different track
                // yields a different source.
                wanted = LOOKUP + track.artist() + "\n" + track.title();
            }
        }
        // Same source as before: only pick up a finished load. A null result keeps the previous
        // image and accent.
        if (wanted == null ? source == null : wanted.equals(source)) {
            if (pending != null && pending.isDone()) {
                Decoded d = pending.getNow(null);
                pending = null;
                if (d != null) { releaseTextures(); image = d; accent = d.accent; } // failure keeps the last art
            }
            return;
        }
        source = wanted;

        // cancel doesn't stop a supplier already running; it only means its result is never read.
        if (pending != null) pending.cancel(true);
        pending = null;

        if (wanted == null) { releaseTextures(); image = null; return; }

        // Copied into locals so the worker thread reads no fields of this object.
        String artist = track.artist();
        String title = track.title();
        String src = wanted;
        pending = CompletableFuture.supplyAsync(() -> {
            // A lookup candidate carries no URL of its own yet, the network round-trip comes first.
            Decoded d = src.startsWith(LOOKUP) ? null : decode(src);
            // Reported art that fails to decode also falls back to the lookup when that is
            // enabled.
            if (d == null && onlineFallback) {
                String url = lookupArtworkUrl(artist, title);
                if (url != null) d = decode(url);
            }
            return d;
        }).exceptionally(t -> {
            BeldaVikClient.LOGGER.debug("Spotify Island: album art failed to load", t);
            return null;
        });
    }

    /** Asks Apple's public catalog (no key) for the cover of a track with this name. */
    private static String lookupArtworkUrl(String artist, String title) {
        if (title == null || title.isBlank()) return null;
        try {
            String term = URLEncoder.encode(
                    (artist == null ? "" : artist + " ") + title, StandardCharsets.UTF_8);
            HttpResponse<String> res = HTTP.send(
                    HttpRequest.newBuilder(URI.create(
                                    "https://itunes.apple.com/search?media=music&entity=song&limit=1&term=" + term))
                            .timeout(Duration.ofSeconds(8))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() != 200) return null;

            JsonArray results = JsonParser.parseString(res.body()).getAsJsonObject().getAsJsonArray("results");
            if (results == null || results.isEmpty()) return null;
            JsonElement art = results.get(0).getAsJsonObject().get("artworkUrl100");
            // The 100 px thumbnail URL is rewritten to request the 600 px size.
            return art == null ? null : art.getAsString().replace("100x100bb", "600x600bb");
        } catch (IOException | RuntimeException e) {
            BeldaVikClient.LOGGER.debug("Spotify Island: online artwork lookup failed", e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** The rounded, padded texture for a cover size in pixels, or null while nothing is loaded. */
    Identifier texture(int sizePx, float radiusPx) {
        if (image == null || sizePx <= 0) return null;
        // The size goes in the high 32 bits and the radius bits in the low ones, e.g. 64 px with
        // 8f gives (64 << 32) | 0x41000000.
        long key = ((long) sizePx << 32) | Float.floatToIntBits(radiusPx);
        Identifier id = textures.get(key);
        if (id != null) return id;

        // Only a few sizes are cached at once; beyond that the old textures are dropped.
        if (textures.size() >= 4) releaseTextures();

        int[] scaled = resample(image.argb, image.size, sizePx);
        roundCorners(scaled, sizePx, radiusPx);

        // BORDER texels on each side repeat the edge rows and columns, e.g. 64 px becomes a 66x66
        // texture.
        int padded = sizePx + 2;
        int[] out = new int[padded * padded];
        for (int y = 0; y < padded; y++) {
            int sy = clamp(y - 1, 0, sizePx - 1);
            for (int x = 0; x < padded; x++) out[y * padded + x] = scaled[sy * sizePx + clamp(x - 1, 0, sizePx - 1)];
        }

        id = Gfx.createTexture("artwork/" + textureCounter++, out, padded, padded);
        textures.put(key, id);
        return id;
    }

    /** Scales the corner pixels' alpha by their coverage from {@code Paint.cornerCoverage}, so the
        bitmap itself carries the rounding. */
    private static void roundCorners(int[] argb, int size, float radius) {
        // The radius is capped at half the side, e.g. size 40 with radius 30 uses 20.
        float r = Math.min(radius, size / 2f);
        int rc = (int) Math.ceil(r);
        for (int j = 0; j < rc; j++) {
            for (int i = 0; i < rc; i++) {
                float cov = Paint.cornerCoverage(i, j, r);
                // A row stops at its first fully covered pixel, relying on coverage not dropping
                // again further along it.
                if (cov >= 1f) break;
                // The same offset is mirrored into all four corners.
                int[] idx = {
                        j * size + i, j * size + (size - 1 - i),
                        (size - 1 - j) * size + i, (size - 1 - j) * size + (size - 1 - i)
                };
                for (int k : idx) {
                    int a = argb[k] >>> 24;
                    argb[k] = (Math.round(a * cov) << 24) | (argb[k] & 0xFFFFFF);
                }
            }
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private void releaseTextures() {
        for (Identifier id : textures.values()) Gfx.releaseTexture(id);
        textures.clear();
    }

    private static Decoded decode(String source) {
        try {
            byte[] bytes;
            if (source.startsWith("http://") || source.startsWith("https://")) {
                HttpResponse<byte[]> res = HTTP.send(
                        HttpRequest.newBuilder(URI.create(source))
                                .timeout(Duration.ofSeconds(10))
                                .build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                if (res.statusCode() != 200) return null;
                bytes = res.body();
            } else {
                // Anything that isn't http or https is read as a local file path.
                bytes = Files.readAllBytes(Path.of(source));
            }

            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null) return null;

            // Centre crop to a square, e.g. 640x480 becomes 480x480 from x offset 80.
            int side = Math.min(img.getWidth(), img.getHeight());
            int ox = (img.getWidth() - side) / 2;
            int oy = (img.getHeight() - side) / 2;
            int[] argb = img.getRGB(ox, oy, side, side, null, 0, side);
            // Force opaque; the rounding is applied to alpha later.
            for (int i = 0; i < argb.length; i++) argb[i] |= 0xFF000000;
            return new Decoded(argb, side, accentOf(argb, side));
        } catch (IOException | RuntimeException e) {
            BeldaVikClient.LOGGER.debug("Spotify Island: couldn't load album art from {}", source, e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Box-filters src to a dstSize x dstSize grid, oversampling the source when shrinking.
     *  Tiny targets would otherwise alias into a color soup. */
    private static int[] resample(int[] src, int srcSize, int dstSize) {
        int[] out = new int[dstSize * dstSize];
        float scale = (float) srcSize / dstSize;
        // Taps per axis are ceil(scale) capped at 8, e.g. 600 to 64 gives scale 9.375 and 8 taps,
        // 64 samples per pixel. Upscaling uses 1 tap.
        int taps = Math.max(1, Math.min(8, (int) Math.ceil(scale)));
        for (int y = 0; y < dstSize; y++) {
            for (int x = 0; x < dstSize; x++) {
                int r = 0, g = 0, b = 0;
                for (int sy = 0; sy < taps; sy++) {
                    int py = Math.min(srcSize - 1, (int) ((y + (sy + 0.5f) / taps) * scale));
                    for (int sx = 0; sx < taps; sx++) {
                        int px = Math.min(srcSize - 1, (int) ((x + (sx + 0.5f) / taps) * scale));
                        int c = src[py * srcSize + px];
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                    }
                }
                int n = taps * taps;
                // Source alpha is ignored; every output pixel is opaque.
                out[y * dstSize + x] = 0xFF000000 | (r / n << 16) | (g / n << 8) | (b / n);
            }
        }
        return out;
    }

    /**
     * Dominant hue, weighted by saturation and brightness: gray areas weigh nothing, so the accent is
     * the colored part of the cover rather than whatever dominates by area. Too little color
     * everywhere falls back to a light gray.
     */
    private static int accentOf(int[] argb, int size) {
        // Works on 32x32 = 1024 samples, so the cost doesn't grow with cover size.
        int[] small = resample(argb, size, 32);
        final int bins = 24;
        float[] weight = new float[bins];
        float[] sumR = new float[bins];
        float[] sumG = new float[bins];
        float[] sumB = new float[bins];
        float[] hsb = new float[3];

        for (int c : small) {
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            Color.RGBtoHSB(r, g, b, hsb);
            if (hsb[1] < 0.25f || hsb[2] < 0.25f) continue; // gray / black / white: no hue
            // A hue of exactly 1.0 would index bin 24; min keeps it in range.
            int bin = Math.min(bins - 1, (int) (hsb[0] * bins));
            float w = hsb[1] * hsb[2]; // vivid and lit pixels count more
            weight[bin] += w;
            sumR[bin] += r * w;
            sumG[bin] += g * w;
            sumB[bin] += b * w;
        }

        int best = -1;
        for (int i = 0; i < bins; i++) {
            if (weight[i] > 0 && (best < 0 || weight[i] > weight[best])) best = i;
        }
        // The best bin needs a weight of at least 4, e.g. 16 pixels at saturation and brightness
        // 0.5 weigh 0.25 each.
        if (best < 0 || weight[best] < 4f) return 0xFFE5E5EA; // too little color: light gray

        // The accent starts from the weighted mean RGB of the winning bin.
        Color.RGBtoHSB(
                (int) (sumR[best] / weight[best]),
                (int) (sumG[best] / weight[best]),
                (int) (sumB[best] / weight[best]), hsb);
        // Cap saturation and lift brightness so the accent stays readable.
        float s = Math.min(hsb[1], 0.75f);
        float v = Math.max(hsb[2], 0.90f);
        return 0xFF000000 | (Color.HSBtoRGB(hsb[0], s, v) & 0xFFFFFF);
    }
}

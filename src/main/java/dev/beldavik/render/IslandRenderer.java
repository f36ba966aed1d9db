package dev.beldavik.render;

import dev.beldavik.Clock;
import dev.beldavik.IslandConfig;
import dev.beldavik.api.IslandActivity;
import dev.beldavik.media.TrackInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The island: a compact pill (cover, title, playing sign), an expanded card (cover, title, artist,
 * progress, transport controls) and a short pill for {@link IslandActivity}. Like
 * {@link LyricsRenderer} it draws in physical pixels; every size below is in GUI units and is
 * multiplied by the one base scale {@code u = guiScale * config.scale}.
 */
public final class IslandRenderer {
    private static final float COMPACT_W = 150f, COMPACT_H = 24f;
    private static final float EXPANDED_W = 220f, EXPANDED_H = 106f;
    private static final float ACTIVITY_H = 24f, ACTIVITY_MIN_W = 110f, ACTIVITY_MAX_W = 240f;
    private static final int WHITE = 0xFFFFFFFF, SUCCESS = 0xFF30D158, ERROR = 0xFFFF453A;

    private final Artwork artwork = new Artwork();
    private final Spring width = new Spring(260f, 32f, COMPACT_W);
    private final Spring height = new Spring(260f, 32f, COMPACT_H);
    private final Spring visible = new Spring(220f, 30f, 0f);
    /** 0 = compact, 1 = expanded. */
    private final Spring expandedWeight = new Spring(260f, 32f, 0f);
    /** 0 = the track, 1 = the activity. */
    private final Spring activityWeight = new Spring(260f, 32f, 0f);
    /** Press flashes for previous, play/pause and next. */
    private final Spring[] pulses = {new Spring(120f, 22f, 0f), new Spring(120f, 22f, 0f), new Spring(120f, 22f, 0f)};

    private boolean userExpanded;
    private boolean expandedNow;
    private String lastTrackId;
    private boolean autoActive;
    private long autoUntil;
    /** The last track and activity shown, kept so the fade-out still has something to draw. */
    private TrackInfo shownTrack;
    private IslandActivity.Activity shownActivity;
    private long lastFrame;
    private float time;

    /** Switches between the compact pill and the expanded card; ends an auto-expand early. */
    public void toggleExpanded() {
        userExpanded = !expandedNow;
        expandedNow = userExpanded;
        autoActive = false;
    }

    /** Flashes a transport control: 0 previous, 1 play/pause, 2 next. */
    public void pulse(int control) {
        if (control < 0 || control >= pulses.length) return;
        pulses[control].snap(1f);
        pulses[control].target = 0f;
    }

    /** The current cover's accent colour. */
    public int accent() {
        return artwork.accent;
    }

    /** The HUD element: placed by the config's anchor and offsets. */
    public void render(GuiGraphicsExtractor g, TrackInfo track, IslandConfig config) {
        frame(g, track, config, Float.NaN, config.offsetY);
    }

    /** The same island with its top centre at the GUI point ({@code centerX}, {@code top}). */
    public void render(GuiGraphicsExtractor g, TrackInfo track, IslandConfig config, float centerX, float top) {
        frame(g, track, config, centerX, top);
    }

    /** Whether the island is expanded at {@code now}: the user's choice, or within the
     *  {@code autoSeconds} window that a new track id opens (0 opens none). */
    boolean expanded(String trackId, float autoSeconds, long now) {
        if (trackId != null && !trackId.equals(lastTrackId)) {
            lastTrackId = trackId;
            autoActive = autoSeconds > 0f;
            autoUntil = now + (long) (autoSeconds * 1_000_000_000L);
        }
        if (autoActive && now - autoUntil >= 0) autoActive = false;
        expandedNow = userExpanded || autoActive;
        return expandedNow;
    }

    /** Left edge for a box {@code w} wide; on the right the offset counts inward from the edge. */
    static float left(IslandConfig.Anchor anchor, float screenW, float w, float offset) {
        return switch (anchor) {
            case TOP_LEFT -> offset;
            case TOP_CENTER -> (screenW - w) / 2f + offset;
            case TOP_RIGHT -> screenW - w - offset;
        };
    }

    /** m:ss, e.g. 72000 ms gives 1:12. */
    static String time(long ms) {
        long s = Math.max(0L, ms) / 1000L;
        return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }

    private void frame(GuiGraphicsExtractor g, TrackInfo track, IslandConfig config, float centerX, float top) {
        if (!config.enabled) {
            visible.snap(0f);
            shownTrack = null;
            shownActivity = null;
            return;
        }
        long now = Clock.nanos();
        float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        time += dt;

        IslandActivity.Activity activity = IslandActivity.active();
        boolean trackShown = track != null && (track.playing() || config.showWhenPaused);
        if (trackShown) shownTrack = track;
        if (activity != null) shownActivity = activity;
        boolean expanded = expanded(trackShown ? track.id() : null, config.autoExpandSeconds, now);
        artwork.update(shownTrack, config.onlineArtworkFallback);

        Font font = Minecraft.getInstance().font;
        boolean show = trackShown || activity != null;
        if (activity != null) {
            width.target = activityWidth(font, activity);
            height.target = ACTIVITY_H;
        } else if (shownTrack != null) {
            width.target = expanded ? EXPANDED_W : COMPACT_W;
            height.target = expanded ? EXPANDED_H : COMPACT_H;
        }
        expandedWeight.target = expanded ? 1f : 0f;
        activityWeight.target = activity != null ? 1f : 0f;
        visible.target = show ? 1f : 0f;
        // Appearing from nothing starts at the right size instead of growing out of the old one.
        if (show && visible.value < 0.01f) {
            width.snap(width.target);
            height.snap(height.target);
            expandedWeight.snap(expandedWeight.target);
            activityWeight.snap(activityWeight.target);
        }
        for (Spring s : new Spring[] {visible, width, height, expandedWeight, activityWeight}) s.update(dt);
        for (Spring s : pulses) s.update(dt);

        float alpha = clamp(visible.value);
        if (alpha < 0.01f) {
            if (!show) {
                shownTrack = null;
                shownActivity = null;
            }
            return;
        }
        if (shownTrack == null && shownActivity == null) return;

        int guiScale = Gfx.guiScale();
        float u = guiScale * config.scale;
        float w = width.value * u, h = height.value * u;
        float x = Float.isNaN(centerX)
                ? left(config.anchor, g.guiWidth() * (float) guiScale, w, config.offsetX * guiScale)
                : centerX * guiScale - w / 2f;
        // It slides down a little as it fades in.
        float y = top * guiScale - (1f - alpha) * 6f * u;
        Gfx.push(g);
        Gfx.scale(g, 1f / guiScale);
        try {
            draw(g, font, config.theme.style, x, y, w, h, u, alpha, guiScale);
        } finally {
            Gfx.pop(g);
        }
    }

    // ---- draw ----------------------------------------------------------------------------------

    private void draw(GuiGraphicsExtractor g, Font font, Theme.Style s, float x, float y, float w, float h,
                      float u, float alpha, int guiScale) {
        float radius = Math.min(h / 2f, 22f * u);
        float act = clamp(activityWeight.value), exp = clamp(expandedWeight.value);
        float aActivity = sharp(act) * alpha;
        float aTrack = sharp(1f - act) * alpha;
        float aExpanded = sharp(exp) * aTrack, aCompact = sharp(1f - exp) * aTrack;

        // Body: shadow, gradient tinted toward the cover, top sheen, rim.
        ShapeBatch body = new ShapeBatch();
        Paint.shadow(body, x, y, w, h, radius, 6f * u, s.shadow() * alpha);
        int accent = artwork.accent;
        Paint.roundedRect(body, x, y, w, h, radius, Paint.alpha(tint(s.fillTop(), accent, s.accentTint()), alpha),
                Paint.alpha(tint(s.fillBottom(), accent, s.accentTint()), alpha));
        Paint.roundedRect(body, x, y, w, h * 0.5f, radius, Paint.alpha(WHITE, s.highlight() * alpha), 0x00FFFFFF);
        Paint.roundedRing(body, x, y, w, h, radius, Math.max(1f, u * 0.5f),
                Paint.alpha(s.rimTop(), alpha), Paint.alpha(s.rimBottom(), alpha));

        // The cover glides between its compact and expanded places.
        float cs = lerp(16f, 44f, exp) * u, cx = x + lerp(4f, 12f, exp) * u, cy = y + lerp(4f, 12f, exp) * u;
        int bake = Math.round((expandedNow ? 44f : 16f) * u);
        Identifier cover = shownTrack == null ? null : artwork.texture(bake, (expandedNow ? 10f : 5f) * u);
        if (shownTrack != null && cover == null) {
            Paint.roundedRect(body, cx, cy, cs, cs, lerp(5f, 10f, exp) * u, Paint.alpha(s.placeholder(), aTrack));
        }
        body.submit(g, null);

        // Everything inside is clipped to the body while it changes size.
        int[] clip = {(int) Math.floor(x / guiScale), (int) Math.floor(y / guiScale),
                (int) Math.ceil(w / guiScale), (int) Math.ceil(h / guiScale)};
        Gfx.enableScissor(g, x, y, x + w, y + h, guiScale);
        try {
            if (cover != null && aTrack > 0.01f) {
                Gfx.blit(g, cover, Math.round(cx), Math.round(cy), Math.round(cs), Artwork.BORDER, Artwork.BORDER,
                        bake, bake + 2 * Artwork.BORDER, Paint.alpha(WHITE, aTrack));
            }
            ShapeBatch fg = new ShapeBatch();
            if (shownTrack != null && aCompact > 0.01f) drawCompact(g, font, fg, s, shownTrack, x, y, w, u, aCompact);
            if (shownTrack != null && aExpanded > 0.01f) drawExpanded(g, font, fg, s, shownTrack, x, y, w, u, aExpanded);
            if (shownActivity != null && aActivity > 0.01f) drawActivity(g, font, fg, s, shownActivity, x, y, w, u, aActivity);
            fg.submit(g, clip);
        } finally {
            g.disableScissor();
        }
    }

    /** Title beside the small cover; on the right three moving bars while playing, a pause sign
     *  while paused. */
    private void drawCompact(GuiGraphicsExtractor g, Font font, ShapeBatch fg, Theme.Style s, TrackInfo t,
                             float x, float y, float w, float u, float a) {
        text(g, font, ellipsize(font, t.title(), w - 56f * u, u), x + 28f * u, y + 8f * u, u,
                Paint.alpha(s.primary(), a), s.textShadow());
        float sx = x + w - 22f * u, mid = y + 12f * u;
        if (t.playing()) {
            int bar = Paint.alpha(Paint.lerpColor(artwork.accent, WHITE, 0.2f), a);
            for (int i = 0; i < 3; i++) {
                float bh = (0.35f + 0.65f * Math.abs((float) Math.sin(time * (5f + i) + i * 1.7f))) * 10f * u;
                Paint.roundedRect(fg, sx + i * 4f * u, mid - bh / 2f, 2.5f * u, bh, 1.25f * u, bar);
            }
        } else {
            int bar = Paint.alpha(s.secondary(), a);
            fg.fill(sx + 1f * u, mid - 4.5f * u, sx + 3.5f * u, mid + 4.5f * u, bar);
            fg.fill(sx + 6f * u, mid - 4.5f * u, sx + 8.5f * u, mid + 4.5f * u, bar);
        }
    }

    /** Title and artist beside the large cover, the progress bar with both times, and the three
     *  transport controls. */
    private void drawExpanded(GuiGraphicsExtractor g, Font font, ShapeBatch fg, Theme.Style s, TrackInfo t,
                              float x, float y, float w, float u, float a) {
        float tx = x + 66f * u, maxW = w - 80f * u;
        text(g, font, ellipsize(font, t.title(), maxW, u), tx, y + 17f * u, u, Paint.alpha(s.primary(), a), s.textShadow());
        text(g, font, ellipsize(font, t.artist(), maxW, u), tx, y + 31f * u, u, Paint.alpha(s.secondary(), a), s.textShadow());

        float bx = x + 12f * u, bw = w - 24f * u, by = y + 66f * u;
        Paint.roundedRect(fg, bx, by, bw, 4f * u, 2f * u, Paint.alpha(s.track(), a));
        float progress = clamp(t.progress());
        if (progress > 0f) Paint.roundedRect(fg, bx, by, Math.max(4f * u, bw * progress), 4f * u, 2f * u, Paint.alpha(s.progress(), a));
        long pos = t.livePositionMs();
        float ts = 0.75f * u;
        int tc = Paint.alpha(s.tertiary(), a);
        text(g, font, time(pos), bx, by + 8f * u, ts, tc, s.textShadow());
        if (t.durationMs() > 0) {
            String rest = "-" + time(t.durationMs() - pos);
            text(g, font, rest, bx + bw - font.width(rest) * ts, by + 8f * u, ts, tc, s.textShadow());
        }

        float cx = x + w / 2f, cy = y + 94f * u;
        int c = Paint.alpha(s.primary(), a);
        for (int i = 0; i < 3; i++) {
            float p = clamp(pulses[i].value), px = cx + (i - 1) * 36f * u, r = (9f + 4f * p) * u;
            if (p > 0.01f) Paint.roundedRect(fg, px - r, cy - r, 2f * r, 2f * r, r, Paint.alpha(0x40FFFFFF, a * p));
        }
        float px = cx - 36f * u;
        fg.fill(px - 6f * u, cy - 5f * u, px - 4f * u, cy + 5f * u, c);
        Paint.triangle(fg, px - 4f * u, cy - 5f * u, 9f * u, 10f * u, true, c);
        if (t.playing()) {
            fg.fill(cx - 4.5f * u, cy - 6f * u, cx - 1.5f * u, cy + 6f * u, c);
            fg.fill(cx + 1.5f * u, cy - 6f * u, cx + 4.5f * u, cy + 6f * u, c);
        } else {
            Paint.triangle(fg, cx - 4.5f * u, cy - 6f * u, 11f * u, 12f * u, false, c);
        }
        px = cx + 36f * u;
        Paint.triangle(fg, px - 5f * u, cy - 5f * u, 9f * u, 10f * u, false, c);
        fg.fill(px + 4f * u, cy - 5f * u, px + 6f * u, cy + 5f * u, c);
    }

    /** A check for success, a cross for error, moving dots for progress, no sign for text; then
     *  the title and the detail. */
    private void drawActivity(GuiGraphicsExtractor g, Font font, ShapeBatch fg, Theme.Style s,
                              IslandActivity.Activity act, float x, float y, float w, float u, float a) {
        float ix = x + 14f * u, iy = y + 12f * u, stroke = 1.5f * u;
        if (act.success()) {
            Paint.roundedRect(fg, ix - 6f * u, iy - 6f * u, 12f * u, 12f * u, 6f * u, Paint.alpha(SUCCESS, a));
            line(fg, ix - 3f * u, iy, ix - 1f * u, iy + 2.5f * u, stroke, Paint.alpha(WHITE, a));
            line(fg, ix - 1f * u, iy + 2.5f * u, ix + 3.5f * u, iy - 2.5f * u, stroke, Paint.alpha(WHITE, a));
        } else if ("error".equals(act.kind())) {
            Paint.roundedRect(fg, ix - 6f * u, iy - 6f * u, 12f * u, 12f * u, 6f * u, Paint.alpha(ERROR, a));
            line(fg, ix - 2.5f * u, iy - 2.5f * u, ix + 2.5f * u, iy + 2.5f * u, stroke, Paint.alpha(WHITE, a));
            line(fg, ix - 2.5f * u, iy + 2.5f * u, ix + 2.5f * u, iy - 2.5f * u, stroke, Paint.alpha(WHITE, a));
        } else if (act.progress()) {
            for (int i = 0; i < 3; i++) {
                float f = 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(time * 6f - i * 0.9f));
                Paint.roundedRect(fg, ix - 6f * u + i * 4.5f * u, iy - 1.5f * u, 3f * u, 3f * u, 1.5f * u,
                        Paint.alpha(s.primary(), a * f));
            }
        }
        float tx = x + iconEnd(act) * u, room = x + w - 12f * u - tx;
        String title = ellipsize(font, act.title(), room, u);
        text(g, font, title, tx, y + 8f * u, u, Paint.alpha(s.primary(), a), s.textShadow());
        float dx = tx + (font.width(title) + 5f) * u;
        if (!act.detail().isEmpty() && x + w - 12f * u - dx > 8f * u) {
            text(g, font, ellipsize(font, act.detail(), x + w - 12f * u - dx, u), dx, y + 8f * u, u,
                    Paint.alpha(s.secondary(), a), s.textShadow());
        }
    }

    /** Where the activity's text starts, in GUI units: past the sign, or at the edge for text. */
    private static float iconEnd(IslandActivity.Activity act) {
        return act.success() || act.progress() || "error".equals(act.kind()) ? 27f : 12f;
    }

    private static float activityWidth(Font font, IslandActivity.Activity act) {
        float w = iconEnd(act) + font.width(act.title()) + 12f;
        if (!act.detail().isEmpty()) w += 5f + font.width(act.detail());
        return Math.max(ACTIVITY_MIN_W, Math.min(ACTIVITY_MAX_W, w));
    }

    /** A straight stroke stamped as small squares every half pixel. */
    private static void line(ShapeBatch b, float x0, float y0, float x1, float y1, float thickness, int argb) {
        int steps = Math.max(1, Math.round(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) * 2f));
        float r = thickness / 2f;
        for (int i = 0; i <= steps; i++) {
            float px = lerp(x0, x1, (float) i / steps), py = lerp(y0, y1, (float) i / steps);
            b.fill(px - r, py - r, px + r, py + r, argb);
        }
    }

    // ---- text ----------------------------------------------------------------------------------

    private static String ellipsize(Font font, String s, float maxW, float ts) {
        if (s == null) return "";
        if (font.width(s) * ts <= maxW) return s;
        while (s.length() > 1 && font.width(s + "\u2026") * ts > maxW) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    private static void text(GuiGraphicsExtractor g, Font font, String s, float x, float y, float ts, int color,
                             boolean shadow) {
        if ((color >>> 24) < 4 || s.isEmpty()) return;
        Gfx.push(g);
        Gfx.translate(g, x, y);
        Gfx.scale(g, ts);
        g.text(font, Component.literal(s), 0, 0, color, shadow);
        Gfx.pop(g);
    }

    // ---- math ----------------------------------------------------------------------------------

    /** The fill moved {@code amount} of the way toward the accent, keeping its own alpha. */
    private static int tint(int fill, int accent, float amount) {
        return amount <= 0f ? fill : Paint.lerpColor(fill, (fill & 0xFF000000) | (accent & 0x00FFFFFF), amount);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /** Content of a mode shows only over the second half of its weight, so two never overlap. */
    private static float sharp(float weight) {
        return clamp((weight - 0.5f) * 2f);
    }
}

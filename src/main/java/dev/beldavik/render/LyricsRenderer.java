package dev.beldavik.render;

import dev.beldavik.Clock;
import dev.beldavik.IslandConfig;
import dev.beldavik.lyrics.Lyrics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * An "Apple Music"-style synced lyrics view — a box that docks to one of 9 anchor points of the
 * screen with a configurable (x, y) offset, showing a fixed {@code lines} tall window around the
 * current line. Past lines dim, the current line is emphasized, upcoming lines wait below.
 *
 * <p>Renders in physical pixels (the GUI scale is undone on the pose stack).
 *
 * <p>Two looks: {@code CLEAN} uses the custom lyrics font with free fractional scale factors;
 * {@code PIXEL} uses the bold vanilla font at whole-number scales for chunky pixel steps.
 */
public final class LyricsRenderer {

    /** Neutral white highlight color. */
    private static final int WHITE = 0xFFFFFFFF;

    private final IslandRenderer island;

    /** Fade when (auto-)enabled / disabled. */
    private final Spring visible = new Spring(220f, 30f, 0f);

    // ---- wrapped layout ------------------------------------------------------------------------

    /** One laid-out line: its source + the word rows (first/last word index, pos-x per word, width). */
    private record Block(Lyrics.Line line, java.util.List<Row> rows, float height) {}
    /**
     * wordX holds the offset of each word from the row start. width is the row width without
     * trailing space.
     */
    private record Row(int firstWord, int lastWord, float[] wordX, float width) {}

    private Lyrics laidOut;
    private float layoutWidth, layoutScale;
    private IslandConfig.TextAlign layoutAlign;
    private IslandConfig.LyricsFont layoutFont;
    private IslandConfig.LyricsMotion layoutMotion;
    private java.util.List<Block> blocks = java.util.List.of();
    private Spring[] ys = new Spring[0];
    /** Staggered moves: the time at which each line starts toward its pendingY, 45 ms apart per line. */
    private long[] moveAt = new long[0];
    private float[] pendingY = new float[0];
    /** Index of the block placed at the anchor (the current line). */
    private int active = Integer.MIN_VALUE;
    /** The last computed anchor and row spacing — a change of either re-settles all lines
     *  instantly instead of animating them across the screen. */
    private float lastAnchorY = Float.NaN, lastGap = Float.NaN;
    /** The last lyrics shown: stays visible during the fade-out. */
    private Lyrics shownLyrics;
    private long lastFrame;
    private float time, frameDt;

    /** The current box in GUI coordinates (x, y, w, h), for drag hit-testing. */
    private float[] bounds = new float[4];

    /** The current box in GUI coordinates (x, y, w, h), for drag hit-testing. */
    public float[] bounds() { return bounds; }

    public LyricsRenderer(IslandRenderer island) { this.island = island; }

    public void render(GuiGraphicsExtractor g, Lyrics lyrics, long timeMs, IslandConfig cfg, boolean forceVisible) {
        render(g, lyrics, timeMs, cfg, forceVisible, null);
    }

    /** {@code header} (e.g. "Title — Artist") is drawn at the top of the box when the header is
     *  enabled; null or blank hides it. */
    public void render(GuiGraphicsExtractor g, Lyrics lyrics, long timeMs, IslandConfig cfg, boolean forceVisible,
                       String header) {
        long now = Clock.nanos();
        // The first frame gets dt 0, and dt is capped at 0.1 s, so a long stall cannot fling the
        // springs.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        time += dt;
        frameDt = dt;

        // The last non-null lyrics are kept, so the fade-out still has text to draw after the
        // track stops supplying lyrics.
        if (lyrics != null) shownLyrics = lyrics;
        // During settings editing the lyrics are always shown, but not before a track loads.
        visible.target = ((cfg.lyricsEnabled || forceVisible) && lyrics != null) ? 1f : 0f;
        // In the preview the fade is skipped: the spring is snapped to at least 1.
        if (forceVisible && lyrics != null) visible.snap(Math.max(visible.value, 1f)); // instant visible during the settings preview
        visible.update(dt);
        float alpha = Math.max(0f, Math.min(1f, visible.value));
        // shownLyrics is dropped only once the fade has fully finished.
        if (alpha < 0.01f || shownLyrics == null) { if (alpha < 0.01f) shownLyrics = null; return; }

        Minecraft mc = Minecraft.getInstance();
        int guiScale = Gfx.guiScale();
        Gfx.push(g);
        Gfx.scale(g, 1f / guiScale);
        try {
            draw(g, mc.font, shownLyrics, timeMs, cfg, guiScale, alpha, now, header);
        } finally {
            Gfx.pop(g);
        }
    }

    // ---- style ---------------------------------------------------------------------------------

    /** Everything that follows the look preset, in physical pixels — all of it derived from the
     *  one base scale {@code u} in {@link #draw}, so the scale slider drives the whole view. */
    private record Look(boolean clean, float ts, float lineH, float gap, float pad, int highlight,
                        int dim, float dimStrength, boolean shadow, boolean wordFill, boolean lift) {}

    private Look look(IslandConfig cfg, float u) {
        boolean clean = cfg.lyricsFont == IslandConfig.LyricsFont.CLEAN;
        // CLEAN scales continuously; PIXEL stays on whole-number steps.
        float ts = clean ? u * 1.35f : Math.max(1, Math.round(u * 1.5f));
        float lineH = (clean ? 11.5f : 10f) * ts;
        float gap = (clean ? 6.5f : 7f) * ts * cfg.lyricsSpacing;
        int accent = island.accent();
        int highlight = cfg.lyricsHighlight == IslandConfig.HighlightColor.ALBUM
                ? Paint.lerpColor(accent, 0xFFFFFFFF, 0.3f) : cfg.lyricsHighlight.argb;
        int dim = switch (cfg.lyricsDimColor) {
            case GREY -> 0xFFB4B4BC;                      // grey
            case WHITE -> WHITE;
            case ALBUM -> Paint.lerpColor(WHITE, Paint.lerpColor(accent, 0xFFFFFFFF, 0.35f), 0.55f);
        };
        // the none box has no background plate, so the shadow is always on (it stays readable)
        boolean shadow = cfg.lyricsShadow || cfg.lyricsBackground == IslandConfig.LyricsBackground.NONE;
        return new Look(clean, ts, lineH, gap, 11f * u, highlight, dim,
                cfg.lyricsDimStrength, shadow, cfg.lyricsWordFill, cfg.lyricsLift);
    }

    // ---- draw ----------------------------------------------------------------------------------

    private void draw(GuiGraphicsExtractor g, Font font, Lyrics lyrics, long t,
                      IslandConfig cfg, int guiScale, float alpha, long now, String header) {
        // Everything sizeable follows one knob — the scale u (physical px).
        float u = guiScale * cfg.lyricsScale;
        Look look = look(cfg, u);
        float lineH = look.lineH, gap = look.gap, pad = look.pad, ts = look.ts;
        boolean showHeader = cfg.lyricsHeader && header != null && !header.isBlank();
        // The header row sits above the lines window, drawn at 0.75 of the lyric scale.
        float headerScale = 0.75f;
        float headerH = showHeader ? (9f * ts * headerScale + pad * 0.8f) : 0f;
        float w = cfg.lyricsWidth * u, textW = w - 2 * pad;
        // For example, PIXEL with u 2 and spacing 1 gives lineH 30, gap 21 and pad 22, so 5 lines
        // are 5 * 51 + 22 = 277 px plus the header.
        float h = cfg.lyricsLines * (lineH + gap) + pad + headerH;  // fixed height, independent of the text

        float screenW = g.guiWidth() * (float) guiScale, screenH = g.guiHeight() * (float) guiScale;
        // One of the 9 anchor points; 0/1/2 = left/center/right, top/center/bottom
        // (lyricsX/Y is the offset from the anchor point).
        var anchor = cfg.lyricsAnchor;
        // Offsets are stored in GUI units and converted to physical pixels here.
        float ox = cfg.lyricsX * guiScale, oy = cfg.lyricsY * guiScale;
        float left = switch (anchor.column()) {
            case 0 -> ox;
            case 1 -> (screenW - w) / 2 + ox;
            // In the right column and the bottom row the offset counts inward from the far edge,
            // so a positive offset always moves the box toward the screen's interior.
            default -> screenW - w - ox;
        };
        float top = switch (anchor.row()) {
            case 0 -> oy;
            case 1 -> (screenH - h) / 2 + oy;
            default -> screenH - h - oy;
        };
        // The current box in GUI coordinates (x, y, w, h) — for the settings drag hit-test.
        bounds = new float[]{left / guiScale, top / guiScale, w / guiScale, h / guiScale};

        // The layout is rebuilt when the lyrics object or any input to it changes. Motion is
        // included because it selects the spring constants, and align because drawBlock reads
        // layoutAlign.
        if (lyrics != laidOut || textW != layoutWidth || ts != layoutScale
                || cfg.lyricsAlign != layoutAlign || cfg.lyricsFont != layoutFont
                || cfg.lyricsMotion != layoutMotion) layout(font, lyrics, textW, ts, lineH, cfg);

        float areaTop = top + headerH;              // the lines window below the header
        float areaH = h - headerH;
        // A negative index from indexAt is clamped to the first line.
        int idx = Math.max(0, lyrics.indexAt(t));
        // The focus line sits 32% down the window but never above pad. For example, areaH 277 and
        // lineH 30 give 88.64 - 15 = 73.64.
        float anchorY = Math.max(pad, areaH * 0.32f - lineH / 2);   // "where the focus is"
        // Targets are recomputed only when the current line, the anchor or the gap changes. On
        // other frames the springs just run toward the targets they already have.
        if (idx != active || anchorY != lastAnchorY || gap != lastGap) {
            // Snap on first activation, when the anchor position or the row spacing changes,
            // or with INSTANT motion; otherwise animate.
            boolean jump = active == Integer.MIN_VALUE || anchorY != lastAnchorY || gap != lastGap
                    || cfg.lyricsMotion == IslandConfig.LyricsMotion.INSTANT;
            int previous = active;
            active = idx; lastAnchorY = anchorY; lastGap = gap;
            // A line's position is fully determined by the anchor: lines above it stack upward,
            // the current one and those below it stack downward.
            float y = anchorY;
            for (int i = idx; i < blocks.size(); i++) {          // active and down (downward)
                setTarget(i, y, jump, previous, now, cfg.lyricsStagger);
                y += blocks.get(i).height + gap;
            }
            y = anchorY;
            for (int i = idx - 1; i >= 0; i--) {                 // above it (upward)
                y -= blocks.get(i).height + gap;
                setTarget(i, y, jump, previous, now, cfg.lyricsStagger);
            }
        }
        for (int i = 0; i < ys.length; i++) {
            // A nonzero moveAt marks a staggered move still waiting; once its time passes the
            // spring takes the stored pendingY and the slot resets to 0. Times are Clock.nanos
            // values, so the 45 ms step is 45_000_000.
            if (moveAt[i] != 0 && now >= moveAt[i]) { ys[i].target = pendingY[i]; moveAt[i] = 0; }
            // Only lines within lyricsLines + 3 of the current one are simulated. Lines farther
            // off sit exactly on their targets, so they are settled if they scroll back into view.
            if (Math.abs(i - active) <= cfg.lyricsLines + 3) ys[i].update(frameDt);
            else ys[i].snap(ys[i].target);    // distant lines are off-window; no simulating
        }

        ShapeBatch shapes = new ShapeBatch();
        drawBackground(shapes, cfg, left, top, w, h, u, alpha);
        shapes.submit(g, null);

        if (showHeader) {
            float hs = ts * headerScale;
            // The width limit is divided by hs because width() measures unscaled text.
            String text = ellipsize(font, header, textW / hs, look.clean);   // long titles don't overflow
            float hw = width(font, text, look.clean) * hs;
            text(g, font, text, rowX(left + pad, textW, hw, cfg.lyricsAlign), top + pad * 0.8f,
                    hs, Paint.alpha(look.dim, alpha * 0.8f), look.shadow, look.clean);
        }

        // One scissor around the lines area; blocks outside it are culled.
        Gfx.enableScissor(g, left, areaTop, left + w, top + h, guiScale);
        try {
            ShapeBatch dots = new ShapeBatch();   // vector-drawn dots, batched
            // This is the same band of lines as the spring update above: 3 before the current line
            // and lyricsLines + 3 after it.
            for (int i = Math.max(0, active - 3); i < Math.min(blocks.size(), active + cfg.lyricsLines + 3); i++) {
                int d = i - active;
                // Past lines (d < 0) are skipped unless lyricsPastLines is on.
                if (!(d >= 0 || cfg.lyricsPastLines)) continue;   // past lines are optional
                Block b = blocks.get(i);
                float by = areaTop + ys[i].value;
                if (by > top + h || by + b.height < areaTop) continue;   // block entirely outside the window
                // Line alpha fades toward the top and bottom edges of the window.
                float a = alpha * edgeFade(by - areaTop, b.height, areaH, lineH);
                if (a < 0.01f) continue;
                if (b.line.instrumental()) {
                    if (cfg.lyricsDots) drawDots(dots, b, left + pad, textW, by, lineH, ts, t, d == 0, a, cfg.lyricsAlign, look.highlight);
                } else {
                    drawBlock(g, font, b, left + pad, textW, by, lineH, t, d, a, guiScale, look);
                }
            }
            // Dots are submitted while the scissor is still active, so they are clipped to the
            // lines window like the text.
            dots.submit(g, null);
        } finally {
            g.disableScissor();
        }
    }

    /** Retargeting: instant after a jump; when advancing with stagger on, lines below the current
     * one start moving one after another, 45 ms apart. */
    private void setTarget(int i, float y, boolean jump, int previous, long now, boolean stagger) {
        // A jump also cancels any staggered move that is still pending, so a stale target cannot
        // fire later.
        if (jump) { ys[i].snap(y); moveAt[i] = 0; return; }
        int order = Math.max(0, i - active);
        // Stagger applies only when moving forward or staying on the same line. A backward seek
        // retargets every line at once. Lines at or above the current one have order 0 and never
        // wait; line active+2 starts 90 ms later.
        if (stagger && active >= previous && order != 0) {
            pendingY[i] = y; moveAt[i] = now + order * 45_000_000L;
        } else {
            ys[i].target = y; moveAt[i] = 0;
        }
    }

    /** Un-highlighted lines fade with their distance from the current line: adjacent lines at
     *  full {@code strength}, the next at 0.84, everything further at 0.68 of it. */
    private static float distanceAlpha(int d, float strength) {
        int n = Math.abs(d);
        // For example, strength 0.6 gives 0.6 for d = 1, 0.504 for d = 2 and 0.408 beyond.
        return strength * (n <= 1 ? 1f : n == 2 ? 0.84f : 0.68f);
    }

    /** Vertical edge fade of a line by its top position in the window: a linear ramp to full
     * opacity near the top, and a wider one near the bottom. */
    private static float edgeFade(float centerY, float blockH, float areaH, float lineH) {
        float ramp = lineH * 1.4f;
        // With lineH 30 a line is invisible at or above 6 px from the window top and fully visible
        // from 48 px. The bottom ramp is 66 px wide.
        float top = Math.min(1f, Math.max(0f, (centerY - lineH * 0.2f) / ramp));
        float bot = Math.min(1f, Math.max(0f, (areaH - centerY - lineH * 0.2f) / (lineH * 2.2f)));
        return top * bot;
    }

    // ---- layout --------------------------------------------------------------------------------

    /** Group words into rows so that each row is ≤ textW wide; cache per-word pos-x for the
     * blocks. A single too-long word always gets its own row (overflow, instead of getting lost). */
    private void layout(Font font, Lyrics lyrics, float textW, float ts,
                        float lineH, IslandConfig cfg) {
        laidOut = lyrics; layoutWidth = textW; layoutScale = ts;
        layoutAlign = cfg.lyricsAlign; layoutFont = cfg.lyricsFont; layoutMotion = cfg.lyricsMotion;
        boolean clean = cfg.lyricsFont == IslandConfig.LyricsFont.CLEAN;
        float space = width(font, " ", clean) * ts;
        java.util.List<Block> out = new java.util.ArrayList<>(lyrics.lines.size());
        for (var line : lyrics.lines) {
            if (line.instrumental()) { out.add(new Block(line, java.util.List.of(), lineH)); continue; }
            String[] words = line.words();
            float[] ww = new float[words.length];
            for (int i = 0; i < words.length; i++) ww[i] = width(font, words[i], clean) * ts;
            java.util.List<Row> rows = new java.util.ArrayList<>();
            int i = 0;
            while (i < words.length) {
                float x = 0;
                int j = i;
                // The first word of a row is always taken, even if it alone exceeds textW. The
                // space counts only in front of the following words.
                while (j < words.length) {      // at least one word per row
                    float need = (j == i ? 0 : space) + ww[j];
                    if (j != i && x + need > textW) break;
                    x += need; j++;
                }
                float[] xs = new float[j - i];
                float cx = 0;
                // Word positions are relative to the row start. The row width x excludes the
                // trailing space.
                for (int k = i; k < j; k++) { xs[k - i] = cx; cx += ww[k] + space; }
                rows.add(new Row(i, j - 1, xs, x));
                i = j;
            }
            // A non-instrumental line with no words gets no rows and height 0, yet still takes a
            // gap when stacking.
            out.add(new Block(line, rows, rows.size() * lineH));
        }
        blocks = out;
        // BOUNCY uses a stiffer, less damped spring than the default motion.
        int n = out.size();
        ys = new Spring[n];
        // ys, moveAt and pendingY are rebuilt together so they always have one slot per block.
        for (int i = 0; i < n; i++) ys[i] = cfg.lyricsMotion == IslandConfig.LyricsMotion.BOUNCY
                ? new Spring(190f, 13f, 0f) : new Spring(130f, 19f, 0f);
        moveAt = new long[n]; pendingY = new float[n];
        // Resetting active makes the next draw treat the line as a first activation, so every new
        // spring snaps into place instead of sliding in from its starting value.
        active = Integer.MIN_VALUE;
    }

    private static float rowX(float left, float textW, float rowW, IslandConfig.TextAlign a) {
        return switch (a) {
            case LEFT -> left;
            case CENTER -> left + (textW - rowW) / 2;
            case RIGHT -> left + textW - rowW;
        };
    }

    // ---- text ----------------------------------------------------------------------------------

    /** One block: the rows stacked; on the current line each word gets a left-to-right karaoke
     *  wipe from dim to {@code highlight}, other lines are drawn dim by distance. */
    private void drawBlock(GuiGraphicsExtractor g, Font font, Block b, float left, float textW, float y,
                           float lineH, long t, int d, float a, int guiScale, Look look) {
        Lyrics.Line line = b.line;
        String[] words = line.words();
        float ts = look.ts;
        for (int r = 0; r < b.rows.size(); r++) {
            Row row = b.rows.get(r);
            // layoutAlign always equals cfg.lyricsAlign here, because an align change triggers a
            // new layout first.
            float rx = rowX(left, textW, row.width, layoutAlign);
            float ry = y + r * lineH;
            for (int k = row.firstWord; k <= row.lastWord; k++) {
                float x = rx + row.wordX[k - row.firstWord];
                String word = words[k];
                if (d != 0) {
                    text(g, font, word, x, ry, ts,
                            Paint.alpha(look.dim, a * distanceAlpha(d, look.dimStrength)), look.shadow, look.clean);
                    continue;
                }
                // Per-word karaoke fill over the word's time span; without word fill the
                // current line is fully highlighted.
                float frac;
                if (!look.wordFill) frac = 1f;
                else {
                    long ws = line.wordStart()[k];
                    // A word ends where the next word starts; the last word ends with the line.
                    long we = k + 1 < words.length ? line.wordStart()[k + 1] : line.end();
                    // A word with no time span (next start at or before its own) switches fully on
                    // at its start. Otherwise the fill is linear: ws 1000, we 1400, t 1100 gives
                    // 0.25.
                    frac = we <= ws ? (t >= ws ? 1f : 0f) : Math.max(0f, Math.min(1f, (float) (t - ws) / (we - ws)));
                }
                // The lift rises to half of ts above the line, following the eased fill.
                float lift = look.lift && look.wordFill ? -ts * 0.5f * ease(frac) : 0f;   // light jump when activating (Apple Music)
                if (!look.clean) lift = Math.round(lift);   // keep the PIXEL look on whole pixels
                float ww = width(font, word, look.clean) * ts;
                // Until the fill is complete, a dim base is drawn under the word at 0.75 alpha.
                // The highlighted copy drawn over it covers the part that has been sung.
                if (frac < 1f) text(g, font, word, x, ry + lift, ts, Paint.alpha(look.dim, a * 0.75f), look.shadow, look.clean);
                if (frac <= 0f) continue;
                if (frac >= 1f) {
                    text(g, font, word, x, ry + lift, ts, Paint.alpha(look.highlight, a), look.shadow, look.clean);
                } else {
                    // The highlight copy is clipped to the filled fraction of the word's width.
                    // The clip starts ts to the left of the word and reaches a full lineH above
                    // and below, so only the right edge cuts the glyphs, even with the lift.
                    Gfx.enableScissor(g, x - ts, ry + lift - lineH, x + ww * frac, ry + lift + lineH, guiScale);
                    try {
                        text(g, font, word, x, ry + lift, ts, Paint.alpha(look.highlight, a), look.shadow, look.clean);
                    } finally {
                        g.disableScissor();
                    }
                }
            }
        }
    }

    /** Instrumental break: three dots, filled one after another over its duration. On the current
     *  line they breathe and shrink away during the last 400 ms. */
    private void drawDots(ShapeBatch shapes, Block b, float left, float textW, float y, float lineH,
                          float ts, long t, boolean current, float a, IslandConfig.TextAlign align, int color) {
        float size = 5f * ts, gap = 3.5f * ts, rowW = 3 * size + 2 * gap;
        long start = b.line.start(), end = b.line.end();
        // The duration is at least 1 ms, so a zero-length break cannot divide by zero.
        float fill = current ? Math.max(0f, Math.min(1f, (float) (t - start) / Math.max(1L, end - start))) : 0f;
        float breathe = current ? 1f + 0.12f * (float) Math.sin(time * 3.2f) : 1f;
        // exit stays at 1 until 400 ms before the end, then falls to 0, and stays 0 once the break
        // is over.
        float exit = current ? Math.max(0f, Math.min(1f, (end - t) / 400f)) : 1f;
        float scale = breathe * ease(exit);
        float x0 = rowX(left, textW, rowW, align);
        float cy = y + lineH / 2;
        for (int i = 0; i < 3; i++) {
            // For example, fill 0.5 gives the dots 1, 0.5 and 0.
            float f = current ? Math.max(0f, Math.min(1f, fill * 3f - i)) : 0f;   // each dot its own 1/3 of the duration
            float s = size * scale;
            float cx = x0 + size / 2 + i * (size + gap);
            Paint.roundedRect(shapes, cx - s / 2, cy - s / 2, s, s, s / 2, Paint.alpha(color, a * (0.35f + 0.65f * f)));
        }
    }

    /** The box: shadow, gradient, top sheen and a thin rim. */
    private void drawBackground(ShapeBatch shapes, IslandConfig cfg, float x, float y, float w, float h,
                                float u, float alpha) {
        if (cfg.lyricsBackground == IslandConfig.LyricsBackground.NONE) return;
        float o = alpha * cfg.lyricsBackgroundOpacity;
        // The radius is capped at half the shorter side, so the corners never overlap.
        float radius = Math.min(Math.min(w, h) / 2, cfg.lyricsCorners * u);
        Paint.shadow(shapes, x, y, w, h, radius, 6f * u, 0.12f * o);
        int c0, c1;
        if (cfg.lyricsBackground == IslandConfig.LyricsBackground.ALBUM) {
            int accent = island.accent();
            // two darkened accent shades with fixed base alpha
            c0 = (Paint.lerpColor(accent, 0xFF000000, 0.55f) & 0x00FFFFFF) | 0xA0000000;
            c1 = (Paint.lerpColor(accent, 0xFF000000, 0.82f) & 0x00FFFFFF) | 0xB8000000;
        } else {
            c0 = 0xB81C1C1F;
            c1 = 0xC80E0E10;
        }
        Paint.roundedRect(shapes, x, y, w, h, radius, Paint.alpha(c0, o), Paint.alpha(c1, o));
        // Top sheen over the upper half, then a thin rim.
        Paint.roundedRect(shapes, x, y, w, h * 0.5f, radius, Paint.alpha(0x14FFFFFF, o), 0x00FFFFFF);
        Paint.roundedRing(shapes, x, y, w, h, radius, Math.max(1f, u * 0.5f),
                Paint.alpha(0x40FFFFFF, o), Paint.alpha(0x14FFFFFF, o));
    }

    // ---- text components -----------------------------------------------------------------------

    private static final net.minecraft.resources.Identifier FONT =
            net.minecraft.resources.Identifier.fromNamespaceAndPath("beldavik", "lyrics");
    private static final net.minecraft.network.chat.Style CLEAN =
            net.minecraft.network.chat.Style.EMPTY
                    .withFont(new net.minecraft.network.chat.FontDescription.Resource(FONT));
    private static final net.minecraft.network.chat.Style PIXEL =
            net.minecraft.network.chat.Style.EMPTY.withBold(true);
    private final java.util.Map<String, net.minecraft.network.chat.Component> cleanText = new java.util.HashMap<>();
    private final java.util.Map<String, net.minecraft.network.chat.Component> pixelText = new java.util.HashMap<>();

    /** Cached lyrics-font component (CLEAN) or the same text with the vanilla font bolded (PIXEL).
     * Each cache is cleared once it grows past 600 entries. */
    private net.minecraft.network.chat.Component component(String s, boolean clean) {
        var cache = clean ? cleanText : pixelText;
        var c = cache.get(s);
        if (c == null) {
            // The whole cache is dropped before inserting once it holds more than 600 entries, so
            // it peaks at 601.
            if (cache.size() > 600) cache.clear();
            c = net.minecraft.network.chat.Component.literal(s).withStyle(clean ? CLEAN : PIXEL);
            cache.put(s, c);
        }
        return c;
    }

    private float width(Font font, String s, boolean clean) { return font.width(component(s, clean)); }

    private String ellipsize(Font font, String s, float maxW, boolean clean) {
        if (width(font, s, clean) <= maxW) return s;
        while (s.length() > 1 && width(font, s + "\u2026", clean) > maxW) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }

    /** One text run at (x, y), scaled by {@code ts} over the pose stack. Nearly transparent
     *  colors are skipped. */
    private void text(GuiGraphicsExtractor g, Font font, String s, float x, float y,
                      float ts, int color, boolean shadow, boolean clean) {
        // Alpha below 4 out of 255 is skipped.
        if ((color >>> 24) < 4) return;
        Gfx.push(g);
        // CLEAN keeps its float coordinates; PIXEL starts on whole pixels.
        Gfx.translate(g, clean ? x : Math.round(x), clean ? y : Math.round(y));
        Gfx.scale(g, ts);
        g.text(font, component(s, clean), 0, 0, color, shadow);
        Gfx.pop(g);
    }

    private static float ease(float x) {
        x = Math.max(0f, Math.min(1f, x));
        // This is a cubic ease-out clamped to 0..1; for example, ease(0.5) = 0.875.
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }
}

package dev.beldavik;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.beldavik.render.Theme;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * User-tunable HUD settings persisted to {@code beldavik.json} in the config directory.
 */
public final class IslandConfig {
    /** Corner/edge where the island is anchored; offsets are measured from this point. */
    public enum Anchor {
        TOP_CENTER,
        TOP_LEFT,
        TOP_RIGHT
    }

    /** Where the lyrics panel is anchored. */
    public enum LyricsAnchor {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT,
        MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT,
        BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

        public int column() {
            return ordinal() % 3; // 0 = left, 1 = center, 2 = right
        }

        public int row() {
            return ordinal() / 3; // 0 = top, 1 = middle, 2 = bottom
        }

        public static LyricsAnchor of(int column, int row) {
            return values()[row * 3 + column];
        }
    }

    /** Justification of the lyric text within the column. */
    public enum TextAlign {
        LEFT, CENTER, RIGHT
    }

    /** Typeface for the lyric rows. */
    public enum LyricsFont {
        /** Clean sans-serif face. */
        CLEAN,
        /** The Minecraft bitmap font. */
        MINECRAFT
    }

    /** What sits behind the lyric panel. */
    public enum LyricsBackground {
        /** Album-tinted card. */
        ALBUM,
        /** The same card in neutral, translucent dark. */
        DARK,
        /** No card — lyrics float over the game. */
        NONE
    }

    /** Colour of the highlighted lyric line. {@link #ALBUM} carries no fixed colour (argb 0). */
    public enum HighlightColor {
        WHITE(0xFFFFFFFF), ALBUM(0), GOLD(0xFFFFD60A), PINK(0xFFFF6B9D),
        CYAN(0xFF64D2FF), GREEN(0xFF30D158), PURPLE(0xFFBF5AF2);

        public final int argb;

        HighlightColor(int argb) {
            this.argb = argb;
        }
    }

    /** Accent the inactive lyric lines are blended toward. */
    public enum DimColor {
        /** Shade of the album's own colors. */
        ALBUM,
        /** Neutral grey — always reads, any cover. */
        GREY,
        /** Fade to plain white. */
        WHITE
    }

    /** How the lyric block moves as lines change. */
    public enum LyricsMotion {
        /** Calm glide. The default. */
        SMOOTH,
        /** Livelier glide with a slight overshoot. */
        BOUNCY,
        /** No glide — lines snap into place. */
        INSTANT
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("beldavik.json");

    public boolean enabled = true;
    public Theme theme = Theme.DYNAMIC_ISLAND;
    public boolean multiplayerOnly = true;
    public Anchor anchor = Anchor.TOP_CENTER;
    public int offsetX = 0;
    public int offsetY = 4;
    /** Uniform scale multiplier for the island. */
    public float scale = 1.0F;
    /** Seconds to stay expanded after a track loads; 0 turns auto-expanding off. */
    public float autoExpandSeconds = 4.0F;
    /** Keep the island visible while playback is paused. */
    public boolean showWhenPaused = true;
    /** Fall back to looking up cover art online when it can't be read locally. */
    public boolean onlineArtworkFallback = true;
    /** Settings for the separate lyrics panel, not part of the island. */
    public boolean lyricsEnabled = true;
    public LyricsAnchor lyricsAnchor = LyricsAnchor.MIDDLE_LEFT;
    public int lyricsX = 8;
    public int lyricsY = 0;
    public float lyricsScale = 1.0F;
    /** Wrap width of the lyrics panel, 80–600. */
    public int lyricsWidth = 220;
    /** Number of lyric lines shown at once, 2–9. */
    public int lyricsLines = 5;
    public TextAlign lyricsAlign = TextAlign.LEFT;
    /** Kept for save-compat with the boolean switch this replaced; the loader migrates it into
     *  {@link #lyricsBackground} and clears it, so new configs never write the field. */
    public Boolean lyricsCard;
    public LyricsBackground lyricsBackground = LyricsBackground.ALBUM;
    /** Opacity of the lyrics background, 0.2–1.0 (1.0 = solid). */
    public float lyricsBackgroundOpacity = 1.0F;
    /** Corner radius of the lyrics background, 0–30; 0 = square. */
    public int lyricsCorners = 14;
    public LyricsFont lyricsFont = LyricsFont.CLEAN;
    public HighlightColor lyricsHighlight = HighlightColor.WHITE;
    /** Which accent the inactive lines are faded toward — shade of the art by default. */
    public DimColor lyricsDimColor = DimColor.ALBUM;
    /** How strongly inactive lines fade toward {@link #lyricsDimColor}, 0.1–1.0. */
    public float lyricsDimStrength = 0.5F;
    /** Line-spacing multiplier, 0.3–2.5. */
    public float lyricsSpacing = 1.0F;
    /** Shadow behind the lyric text. Off by default. */
    public boolean lyricsShadow = false;
    public boolean lyricsWordFill = true;
    public boolean lyricsLift = true;
    /** How the lyric block moves as lines change. */
    public LyricsMotion lyricsMotion = LyricsMotion.SMOOTH;
    /** Stagger the enter/exit reveal per letter. */
    public boolean lyricsStagger = true;
    /** Keep recently-sung lines faintly visible above the current one. */
    public boolean lyricsPastLines = true;
    /** Animate dots in long gaps between lines. */
    public boolean lyricsDots = true;
    /** Song + artist above the rows. Off by default. */
    public boolean lyricsHeader = false;
    /** Hide the lyrics while playback is paused. */
    public boolean lyricsHideWhenPaused = false;
    /** Show a notice when a song has no synced lyrics. */
    public boolean lyricsNotice = true;
    /** Manual sync offset in milliseconds. */
    public int lyricsOffsetMs = 0;

    public static IslandConfig load() {
        if (Files.exists(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH)) {
                IslandConfig config = GSON.fromJson(reader, IslandConfig.class);
                if (config != null) {
                    if (config.anchor == null) config.anchor = Anchor.TOP_CENTER;
                    if (config.theme == null) config.theme = Theme.DYNAMIC_ISLAND;
                    if (config.lyricsAnchor == null) config.lyricsAnchor = LyricsAnchor.MIDDLE_LEFT;
                    if (config.lyricsAlign == null) config.lyricsAlign = TextAlign.LEFT;
                    // lyricsCard migration: pre-enum configs had the boolean; carry its meaning
                    // across once, then the field is spent (saves omit it from here on).
                    if (config.lyricsBackground == null || config.lyricsCard != null) {
                        config.lyricsBackground = (config.lyricsCard == null || config.lyricsCard)
                                ? LyricsBackground.ALBUM : LyricsBackground.NONE;
                        config.lyricsCard = null;
                    }
                    if (config.lyricsFont == null) config.lyricsFont = LyricsFont.CLEAN;
                    if (config.lyricsHighlight == null) config.lyricsHighlight = HighlightColor.WHITE;
                    if (config.lyricsDimColor == null) config.lyricsDimColor = DimColor.ALBUM;
                    if (config.lyricsMotion == null) config.lyricsMotion = LyricsMotion.SMOOTH;
                    // Hand-edited files shouldn't be able to wedge the renderer on out-of-range
                    // values; clamp rather than reset so every other setting survives.
                    config.lyricsBackgroundOpacity = Math.max(0.2F, Math.min(config.lyricsBackgroundOpacity, 1.0F));
                    config.lyricsCorners = Math.max(0, Math.min(config.lyricsCorners, 30));
                    config.lyricsDimStrength = Math.max(0.1F, Math.min(config.lyricsDimStrength, 1.0F));
                    config.lyricsSpacing = Math.max(0.3F, Math.min(config.lyricsSpacing, 2.5F));
                    config.lyricsScale = Math.max(0.5F, Math.min(config.lyricsScale, 3.0F));
                    config.lyricsWidth = Math.max(80, Math.min(config.lyricsWidth, 600));
                    config.lyricsLines = Math.max(2, Math.min(config.lyricsLines, 9));
                    config.scale = Math.max(0.25F, Math.min(config.scale, 4.0F));
                    config.save();
                    return config;
                }
            } catch (IOException | RuntimeException e) {
                // Gson reports malformed content with RuntimeExceptions, not just IOException; a
                // broken config falls back to defaults instead of crashing the game, and the file
                // stays as it is until a setting is saved.
                BeldaVikClient.LOGGER.warn("Spotify Island: config unreadable, using defaults", e);
                return new IslandConfig();
            }
        }
        IslandConfig fresh = new IslandConfig();
        fresh.save();
        return fresh;
    }

    /** A deep copy made by a JSON round trip; it shares no state with this config. */
    public IslandConfig copy() {
        return GSON.fromJson(GSON.toJson(this), IslandConfig.class);
    }

    public void save() {
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            BeldaVikClient.LOGGER.warn("Spotify Island: couldn't save config", e);
        }
    }
}

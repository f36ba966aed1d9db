/*
 * Settings screen whose widgets write each change straight into the shared config, while a live
 * island preview is redrawn every frame from that same config. `init` lays out six two-column rows
 * under the preview, plus a bottom row and a corner button. `extractRenderState` renders the
 * preview from a modified copy of the config. `added` and `removed` bracket the screen's lifetime:
 * they turn the client's previewing flag on and off, and `removed` also saves the config.
 */
package dev.beldavik;

import dev.beldavik.media.TrackInfo;
import dev.beldavik.render.IslandRenderer;
import dev.beldavik.render.Theme;

import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Settings screen with a live preview of the island.
 */
public final class ConfigScreen extends Screen {
    private static final int ROW = 24;
    private static final int BUTTON_W = 150;
    private static final int GAP = 8;
    private static final String DISCORD_URL = "https://invite.example/community";
    private static final TrackInfo DEMO = new TrackInfo("demo", "Nothing playing on Spotify",
            "Start a song to see it here", "", 200000L, 72000L, true, null, System.nanoTime());

    private final Screen parent;
    private final IslandConfig config = BeldaVikClient.config();
    /**
     * Private renderer used only for the preview, so its expanded state is independent of the
     * in-game island.
     */
    private final IslandRenderer preview = new IslandRenderer();
    private boolean previewExpanded = true;
    private int previewTop;

    public ConfigScreen(Screen parent) {
        super(Component.translatable("beldavik.config.title"));
        this.parent = parent;
        // `previewExpanded` starts true, so the renderer is toggled once here to pair with it.
        // After that, the preview cycle button toggles the renderer exactly once per change, which
        // keeps the two in step.
        preview.toggleExpanded();
    }

    @Override
    protected void init() {
        // Live animated preview sits at the top; settings rows fill the rest. The preview shrinks
        // to whatever still fits, with a small floor.
        int previewHeight = Math.round(106.0F * previewScale()) + 12;
        previewTop = 28;
        int y = previewTop + previewHeight + 6;
        // Two 150-wide columns centred on the screen with an 8 px gap. For example, width 400
        // gives left = 46 and right = 204.
        int left = width / 2 - BUTTON_W - GAP / 2;
        int right = width / 2 + GAP / 2;

        addRenderableWidget(CycleButton.onOffBuilder(config.enabled)
                .create(left, y, BUTTON_W, 20, Component.translatable("beldavik.config.enabled"),
                        (b, v) -> config.enabled = v));
        addRenderableWidget(cycle(Theme::displayName, config.theme).withValues(Theme.values())
                .create(right, y, BUTTON_W, 20, Component.translatable("beldavik.config.theme"),
                        (b, v) -> config.theme = v));

        y += ROW;
        addRenderableWidget(cycle(ConfigScreen::anchorName, config.anchor)
                .withValues(IslandConfig.Anchor.values())
                .create(left, y, BUTTON_W, 20, Component.translatable("beldavik.config.anchor"),
                        (b, v) -> config.anchor = v));
        // The slider maps its position onto 0.5–2.0 in 0.05 steps and shows the value as, for
        // example, "1.00x".
        addRenderableWidget(new Slider(right, y, "beldavik.config.scale", 0.5, 2.0, 0.05,
                config.scale, v -> String.format("%.2fx", v), v -> config.scale = (float) v));

        y += ROW;
        addRenderableWidget(new Slider(left, y, "beldavik.config.offset_x", -300, 300, 1,
                config.offsetX, v -> Integer.toString((int) v), v -> config.offsetX = (int) v));
        addRenderableWidget(new Slider(right, y, "beldavik.config.offset_y", 0, 100, 1,
                config.offsetY, v -> Integer.toString((int) v), v -> config.offsetY = (int) v));

        y += ROW;
        // A value of exactly 0 is labelled with the game's own Off text, matching the config rule
        // that 0 disables auto-expanding.
        addRenderableWidget(new Slider(left, y, "beldavik.config.auto_expand", 0, 10, 0.5,
                config.autoExpandSeconds,
                v -> v == 0 ? CommonComponents.OPTION_OFF.getString() : String.format("%.1fs", v),
                v -> config.autoExpandSeconds = (float) v));
        addRenderableWidget(CycleButton.onOffBuilder(config.showWhenPaused)
                .create(right, y, BUTTON_W, 20, Component.translatable("beldavik.config.show_paused"),
                        (b, v) -> config.showWhenPaused = v));

        y += ROW;
        addRenderableWidget(CycleButton.onOffBuilder(config.multiplayerOnly)
                .create(left, y, BUTTON_W, 20, Component.translatable("beldavik.config.multiplayer_only"),
                        (b, v) -> config.multiplayerOnly = v));
        // This button alternates between true and false, so each press flips the renderer once,
        // mirroring the toggle done in the constructor.
        addRenderableWidget(cycle(v -> Component.translatable(v
                        ? "beldavik.config.preview.expanded" : "beldavik.config.preview.compact"),
                        previewExpanded).withValues(true, false)
                .create(right, y, BUTTON_W, 20, Component.translatable("beldavik.config.preview"),
                        (b, v) -> { previewExpanded = v; preview.toggleExpanded(); }));

        y += ROW;
        addRenderableWidget(CycleButton.onOffBuilder(config.lyricsEnabled)
                .withTooltip(v -> Tooltip.create(Component.translatable("beldavik.config.lyrics.tooltip")))
                .create(left, y, BUTTON_W, 20, Component.translatable("beldavik.config.lyrics"),
                        (b, v) -> config.lyricsEnabled = v));
        addRenderableWidget(Button.builder(Component.translatable("beldavik.config.lyrics.settings"),
                b -> minecraft.setScreenAndShow(new LyricsSettingsScreen(this)))
                .bounds(right, y, BUTTON_W, 20).build());

        // This button asks for confirmation through `ConfirmLinkScreen` before opening the
        // community address, and it sits in the top-right corner, clear of the settings grid.
        addRenderableWidget(Button.builder(Component.translatable("beldavik.config.discord"),
                ConfirmLinkScreen.confirmLink(this, DISCORD_URL))
                .bounds(width - 86, 6, 80, 20).build());

        // The online-artwork switch and Done are pinned 27 px above the bottom edge, so they never
        // move with the rows above them.
        addRenderableWidget(CycleButton.onOffBuilder(config.onlineArtworkFallback)
                .withTooltip(v -> Tooltip.create(Component.translatable("beldavik.config.online_artwork.tooltip")))
                .create(left, height - 27, BUTTON_W, 20,
                        Component.translatable("beldavik.config.online_artwork"),
                        (b, v) -> config.onlineArtworkFallback = v));
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(right, height - 27, BUTTON_W, 20).build());
    }

    /** The preview's scale: the configured one, capped so the preview plus controls always fit. */
    private float previewScale() {
        // 28 above the preview, 144 for the settings rows, 50 for the bottom row and margins.
        float available = (height - 28 - 144 - 50) / 106.0F;
        return Math.max(0.4F, Math.min(config.scale, available));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        g.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);

        // Preview with the user's live values, always visible, at the size the controls can still fit.
        IslandConfig shown = config.copy();
        shown.enabled = true;
        shown.showWhenPaused = true;
        shown.scale = previewScale();
        // Shows the real current track when there is one, otherwise the fixed demo track.
        TrackInfo track = BeldaVikClient.nowPlaying().current();
        preview.render(g, track != null ? track : DEMO, shown, width / 2.0F,
                previewTop + 6);
    }

    @Override
    public void removed() {
        // Every widget has already written its value into the config, so saving here persists
        // everything however the screen is left.
        config.save();
        BeldaVikClient.setPreviewing(false);
    }

    @Override
    public void added() {
        BeldaVikClient.setPreviewing(true);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    /** Keeps cycle buttons inferring their value type from an initial value instead of a class. */
    private static <T> CycleButton.Builder<T> cycle(Function<T, Component> name, T initial) {
        // `CycleButton.builder` is called with the initial value, so `T` is taken from that value.
        return CycleButton.builder(name, initial);
    }

    private static Component anchorName(IslandConfig.Anchor anchor) {
        // For example, `TOP_LEFT` becomes the key "beldavik.anchor.top_left"; `Locale.ROOT` keeps
        // the lowercasing independent of the system language.
        return Component.translatable("beldavik.anchor."
                + anchor.name().toLowerCase(java.util.Locale.ROOT));
    }

    static final class Slider extends AbstractSliderButton {
        private final String key;
        private final double min;
        private final double max;
        private final double step;
        private final DoubleFunction<String> format;
        private final DoubleConsumer setter;

        Slider(int x, int y, String key, double min, double max, double step, double current,
               DoubleFunction<String> format, DoubleConsumer setter) {
            this(x, y, BUTTON_W, key, min, max, step, current, format, setter);
        }

        Slider(int x, int y, int w, String key, double min, double max, double step, double current,
               DoubleFunction<String> format, DoubleConsumer setter) {
            // The base class stores a normalised 0–1 position. For example, scale 1.0 on 0.5–2.0
            // gives (1.0 − 0.5) / 1.5 ≈ 0.333.
            super(x, y, w, 20, Component.empty(), (current - min) / (max - min));
            this.key = key;
            this.min = min;
            this.max = max;
            this.step = step;
            this.format = format;
            this.setter = setter;
            // The base starts with an empty message, so the label is filled in right away rather
            // than waiting for the first drag.
            updateMessage();
        }

        private double current() {
            // Maps the position back into the range and snaps it to the nearest step. For example,
            // 0.34 on 0.5–2.0 gives 1.01, then 1.01 / 0.05 = 20.2, which rounds to 20 and yields
            // 1.0. Both the label and the stored value use this snapped result.
            return Math.round((min + value * (max - min)) / step) * step;
        }

        @Override
        protected void updateMessage() {
            // The label reads as the translated name, a colon, then the formatted snapped value.
            setMessage(Component.translatable(key).append(": ").append(format.apply(current())));
        }

        @Override
        protected void applyValue() {
            // Called when the user moves the slider; the snapped value reaches the config only
            // through this setter.
            setter.accept(current());
        }
    }
}

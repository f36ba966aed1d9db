/*
 * Builds a tabbed lyrics settings screen with a preview pane on the left and a fixed-width options
 * column on the right. Choosing a tab stores it and rebuilds the widgets, so init() lays out only
 * that tab's controls. Every control writes straight into the shared config object, which is saved
 * when the screen is removed. Each frame the preview draws either the current track's lyrics at
 * their playback time or the demo lyrics looping from when the screen opened. It uses a copy of
 * the config pinned to the pane's top-left and clipped to the pane.
 */
package dev.beldavik;

import dev.beldavik.lyrics.Lyrics;
import dev.beldavik.media.TrackInfo;
import dev.beldavik.render.LyricsRenderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Every lyrics option, grouped into tabs, next to a live preview drawn
 * with the same {@link LyricsRenderer} the island uses.
 */
public final class LyricsSettingsScreen extends Screen {
	private enum Tab {
		LOOK,
		TEXT,
		MOTION,
		BEHAVIOUR
	}

	/**
	 * W is the width of the options column and of every widget in it; ROW is the vertical step
	 * between option rows.
	 */
	private static final int W = 160;
	private static final int ROW = 22;

	private final Screen parent;
	private final IslandConfig config = BeldaVikClient.config();
	private final LyricsRenderer preview = new LyricsRenderer(BeldaVikClient.island());
	private final long openedAt = System.nanoTime();

	private Tab tab = Tab.LOOK;

	/** Preview pane, left of the options column. */
	private int previewX;
	private int previewY;
	private int previewW;
	private int previewH;

	public LyricsSettingsScreen(Screen parent) {
		super(Component.translatable("beldavik.lyrics.settings.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// The options column sits 12 px from the right edge, and the preview fills the rest with
		// 12 px margins; e.g. a 480-wide screen gives right = 308 and previewW = 284.
		int right = this.width - W - 12;
		this.previewX = 12;
		this.previewY = 34;
		this.previewW = right - 24;
		// 34 px are left below the pane, the same as above it.
		this.previewH = this.height - this.previewY - 34;

		// Tabs wrap onto a new row once the options column is full.
		int tabW = 79;
		// Two 79 px tabs plus the 2 px gap fill W exactly, so the check wraps after every second
		// tab: rows at y 30 and 50. The check also runs after the last tab, so ty ends at 70 and
		// the options start at 94.
		int tx = right;
		int ty = 30;
		for (Tab t : Tab.values()) {
			Button b = Button.builder(
				Component.translatable("beldavik.lyrics.tab." + t.name().toLowerCase(java.util.Locale.ROOT)),
				btn -> {
					// rebuildWidgets() runs init() again, which swaps the options column for the
					// new tab.
					this.tab = t;
					this.rebuildWidgets();
				}).bounds(tx, ty, tabW, 18).build();
			// The selected tab's button is disabled, which marks it and makes clicking it again do
			// nothing.
			b.active = t != this.tab;
			this.addRenderableWidget(b);
			tx += tabW + 2;
			if (tx + tabW > right + W + 1) {
				tx = right;
				ty += 20;
			}
		}

		// Options start below the tabs; add() returns the next row's y.
		int y = ty + 24;
		// Each add() returns the next row's y, which feeds the following add(); the last row's
		// return value is not needed.
		switch (this.tab) {
			case LOOK -> {
				y = this.add(this.enumButton("background", IslandConfig.LyricsBackground.values(),
					this.config.lyricsBackground, v -> this.config.lyricsBackground = v,
					"beldavik.lyrics.background."), right, y);
				y = this.add(this.percent("background_opacity", 20, 100, this.config.lyricsBackgroundOpacity,
					v -> this.config.lyricsBackgroundOpacity = v), right, y);
				// Sliders are built at y 0 because add() sets the real position.
				y = this.add(new ConfigScreen.Slider(right, 0, W, "beldavik.lyrics.opt.corners", 0, 30, 1,
					this.config.lyricsCorners, v -> Integer.toString((int) v), v -> this.config.lyricsCorners = (int) v),
					right, y);
				y = this.add(this.enumButton("highlight", IslandConfig.HighlightColor.values(), this.config.lyricsHighlight,
					v -> this.config.lyricsHighlight = v, "beldavik.lyrics.color."), right, y);
				y = this.add(this.enumButton("dim_color", IslandConfig.DimColor.values(), this.config.lyricsDimColor,
					v -> this.config.lyricsDimColor = v, "beldavik.lyrics.dim."), right, y);
				this.add(this.percent("dim_strength", 10, 100, this.config.lyricsDimStrength,
					v -> this.config.lyricsDimStrength = v), right, y);
			}
			case TEXT -> {
				y = this.add(this.enumButton("font", IslandConfig.LyricsFont.values(), this.config.lyricsFont,
					v -> this.config.lyricsFont = v, "beldavik.lyrics.font."), right, y);
				y = this.add(new ConfigScreen.Slider(right, 0, W, "beldavik.lyrics.opt.size", 0.5, 3.0, 0.1,
					this.config.lyricsScale, v -> String.format(java.util.Locale.ROOT, "%.1fx", v),
					v -> this.config.lyricsScale = (float) v), right, y);
				y = this.add(new ConfigScreen.Slider(right, 0, W, "beldavik.lyrics.opt.width", 80, 600, 10,
					this.config.lyricsWidth, v -> Integer.toString((int) v), v -> this.config.lyricsWidth = (int) v),
					right, y);
				y = this.add(new ConfigScreen.Slider(right, 0, W, "beldavik.lyrics.opt.lines", 2, 9, 1,
					this.config.lyricsLines, v -> Integer.toString((int) v), v -> this.config.lyricsLines = (int) v), right, y);
				y = this.add(new ConfigScreen.Slider(right, 0, W, "beldavik.lyrics.opt.spacing", 0.3, 2.5, 0.1,
					this.config.lyricsSpacing, v -> String.format(java.util.Locale.ROOT, "%.1fx", v),
					v -> this.config.lyricsSpacing = (float) v), right, y);
				y = this.add(this.enumButton("align", IslandConfig.TextAlign.values(), this.config.lyricsAlign,
					v -> this.config.lyricsAlign = v, "beldavik.align."), right, y);
				this.add(this.toggle("shadow", this.config.lyricsShadow, v -> this.config.lyricsShadow = v), right, y);
			}
			case MOTION -> {
				y = this.add(this.toggle("word_fill", this.config.lyricsWordFill, v -> this.config.lyricsWordFill = v), right, y);
				y = this.add(this.toggle("lift", this.config.lyricsLift, v -> this.config.lyricsLift = v), right, y);
				y = this.add(this.enumButton("motion", IslandConfig.LyricsMotion.values(), this.config.lyricsMotion,
					v -> this.config.lyricsMotion = v, "beldavik.lyrics.motion."), right, y);
				y = this.add(this.toggle("stagger", this.config.lyricsStagger, v -> this.config.lyricsStagger = v), right, y);
				this.add(this.toggle("dots", this.config.lyricsDots, v -> this.config.lyricsDots = v), right, y);
			}
			case BEHAVIOUR -> {
				y = this.add(this.toggle("enabled", this.config.lyricsEnabled, v -> this.config.lyricsEnabled = v), right, y);
				y = this.add(this.toggle("past_lines", this.config.lyricsPastLines, v -> this.config.lyricsPastLines = v), right, y);
				y = this.add(this.toggle("header", this.config.lyricsHeader, v -> this.config.lyricsHeader = v), right, y);
				y = this.add(this.toggle("hide_paused", this.config.lyricsHideWhenPaused,
					v -> this.config.lyricsHideWhenPaused = v), right, y);
				y = this.add(this.toggle("notice", this.config.lyricsNotice, v -> this.config.lyricsNotice = v), right, y);
				this.add(new ConfigScreen.Slider(right, 0, W, "beldavik.lyrics.place.timing", -2000, 2000, 100,
					this.config.lyricsOffsetMs,
					value -> String.format(java.util.Locale.ROOT, "%+.1fs", value / 1000.0),
					value -> this.config.lyricsOffsetMs = (int) value), right, y);
			}
		}

		// Placement editor, reset and done at the bottom of the options column.
		int bw = 78;
		// This screen is passed as parent, so closing the placement editor returns here.
		this.addRenderableWidget(Button.builder(Component.translatable("beldavik.config.lyrics.move"),
			b -> this.minecraft.setScreenAndShow(new LyricsPlacementScreen(this)))
			.bounds(right, this.height - 50, W, 20).build());
		// The widgets read their values only when built, so they are rebuilt to show the defaults.
		this.addRenderableWidget(Button.builder(Component.translatable("beldavik.lyrics.place.reset"), b -> {
			this.resetLook();
			this.rebuildWidgets();
		}).bounds(right, this.height - 27, bw, 20).build());
		this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> this.onClose())
			.bounds(right + bw + 4, this.height - 27, bw, 20).build());
	}

	/** Jump to the next tab, wrapping around after the last one. */
	void devNextTab() {
		// The modulo wraps the index, so BEHAVIOUR is followed by LOOK.
		this.tab = Tab.values()[(this.tab.ordinal() + 1) % Tab.values().length];
		this.rebuildWidgets();
	}

	/** "Reset look" — placement is separate. */
	private void resetLook() {
		// A fresh IslandConfig supplies the defaults. Anchor, position, scale, width, lines, the
		// enabled flag and the timing offset are not touched here.
		IslandConfig d = new IslandConfig();
		this.config.lyricsBackground = d.lyricsBackground;
		this.config.lyricsBackgroundOpacity = d.lyricsBackgroundOpacity;
		this.config.lyricsCorners = d.lyricsCorners;
		this.config.lyricsFont = d.lyricsFont;
		this.config.lyricsHighlight = d.lyricsHighlight;
		this.config.lyricsDimColor = d.lyricsDimColor;
		this.config.lyricsDimStrength = d.lyricsDimStrength;
		this.config.lyricsSpacing = d.lyricsSpacing;
		this.config.lyricsShadow = d.lyricsShadow;
		this.config.lyricsWordFill = d.lyricsWordFill;
		this.config.lyricsLift = d.lyricsLift;
		this.config.lyricsMotion = d.lyricsMotion;
		this.config.lyricsStagger = d.lyricsStagger;
		this.config.lyricsPastLines = d.lyricsPastLines;
		this.config.lyricsDots = d.lyricsDots;
		this.config.lyricsHeader = d.lyricsHeader;
		this.config.lyricsHideWhenPaused = d.lyricsHideWhenPaused;
		this.config.lyricsNotice = d.lyricsNotice;
		this.config.lyricsAlign = d.lyricsAlign;
	}

	/** Place a widget in the options column and return the next row's y. */
	private int add(AbstractWidget w, int x, int y) {
		// The widget is moved, then registered, and the returned y is one ROW further down.
		w.setX(x);
		w.setY(y);
		this.addRenderableWidget(w);
		return y + ROW;
	}

	private CycleButton<Boolean> toggle(String key, boolean value, java.util.function.Consumer<Boolean> set) {
		// The on/off button is made at 0,0 for add() to place; its label key is
		// "beldavik.lyrics.opt." plus key.
		return CycleButton.onOffBuilder(value)
			.create(0, 0, W, 20, Component.translatable("beldavik.lyrics.opt." + key),
				(b, v) -> set.accept(v));
	}

	private <E extends Enum<E>> CycleButton<E> enumButton(String key, E[] values, E value,
		java.util.function.Consumer<E> set, String namePrefix) {
		// Each value's label is the prefix plus its lowercased constant name, so the prefix must
		// end with a dot.
		java.util.function.Function<E, Component> name = (E v) -> Component.translatable(
			namePrefix + v.name().toLowerCase(java.util.Locale.ROOT));
		return cycle(name, value).withValues(values)
			.create(0, 0, W, 20, Component.translatable("beldavik.lyrics.opt." + key),
				(b, v) -> set.accept(v));
	}

	/** Opacity/strength-style 0..1 values, edited as whole percentages. */
	private ConfigScreen.Slider percent(String key, int min, int max, float value,
		java.util.function.Consumer<Float> set) {
		// The 0..1 value is shown as a whole percent in steps of 5; e.g. 0.75 appears as 75, and
		// sliding to 80 stores 0.8.
		return new ConfigScreen.Slider(0, 0, W, "beldavik.lyrics.opt." + key, min, max, 5,
			Math.round(value * 100), v -> (int) v + "%", v -> set.accept((float) (v / 100.0)));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// Widgets are drawn first. The pane ends 12 px left of the options column, so drawing it
		// afterwards covers none of them.
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		// The title sits 13 px above the preview pane.
		g.text(this.font, this.title, this.previewX, this.previewY - 13, 0xffffffff);

		// The preview gets its own darker backdrop.
		g.fill(this.previewX, this.previewY, this.previewX + this.previewW, this.previewY + this.previewH, 0x60000000);

		TrackInfo track = BeldaVikClient.nowPlaying().current();
		Lyrics real = track == null ? null : BeldaVikClient.lyrics().forTrack(track);
		Lyrics shown = real != null ? real : LyricsPlacementScreen.DEMO;
		// With no real lyrics, t is milliseconds since the screen opened, modulo the demo length,
		// so the demo loops every 23 seconds.
		long t = real != null
			? BeldaVikClient.lyricsTime(track)
			: (System.nanoTime() - this.openedAt) / 1_000_000 % LyricsPlacementScreen.DEMO_LENGTH;

		// Render a copy of the settings at the top-left of the preview
		// pane, no wider than the pane, clipped to it.
		IslandConfig look = this.config.copy();
		// The copy keeps these overrides out of the saved config. Forcing enabled makes the
		// preview show even when lyrics are switched off.
		look.lyricsEnabled = true;
		look.lyricsAnchor = IslandConfig.LyricsAnchor.TOP_LEFT;
		look.lyricsX = this.previewX + 8;
		look.lyricsY = this.previewY + 8;
		// The card keeps an 8 px margin on each side; e.g. a width of 300 in a 284 px pane is
		// capped at 268.
		look.lyricsWidth = Math.min(this.config.lyricsWidth, this.previewW - 16);
		// The scissor clips anything the renderer draws past the pane, and finally turns it off
		// even if rendering throws.
		g.enableScissor(this.previewX, this.previewY, this.previewX + this.previewW, this.previewY + this.previewH);
		try {
			this.preview.render(g, shown, t, look, true,
				real != null ? BeldaVikClient.header(track) : "Demo Song  ·  Spotify Island");
		} finally {
			g.disableScissor();
		}
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// Dim the world so the options are readable, but let it show through.
		g.fill(0, 0, this.width, this.height, 0x70000000);
	}

	@Override
	public void added() {
		// The previewing flag stays on for exactly as long as this screen is shown.
		BeldaVikClient.setPreviewing(true);
	}

	@Override
	public void removed() {
		// The config is saved before the flag is cleared, whether the screen closes or another
		// screen such as the placement editor replaces it.
		this.config.save();
		BeldaVikClient.setPreviewing(false);
	}

	@Override
	public void onClose() {
		// Switching to the parent triggers removed(), which saves the config.
		this.minecraft.setScreenAndShow(this.parent);
	}

	/**
	 * A typed wrapper, so lambdas like the one in enumButton can supply the value type.
	 */
	private static <T> CycleButton.Builder<T> cycle(java.util.function.Function<T, Component> name, T initial) {
		return CycleButton.builder(name, initial);
	}
}

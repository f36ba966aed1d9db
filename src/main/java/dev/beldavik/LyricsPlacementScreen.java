package dev.beldavik;

import dev.beldavik.lyrics.Lyrics;
import dev.beldavik.media.TrackInfo;
import dev.beldavik.render.LyricsRenderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * "Move the lyrics": the real lyrics card over the world, with a compact
 * row of options at the bottom.
 *
 * <ul>
 *   <li>drag the card anywhere; near the screen centre it snaps to the
 *       middle on that axis, and it is anchored to the nearest
 *       corner, edge or centre</li>
 *   <li>scroll: <b>size</b> · hold <b>Shift</b> for <b>width</b> ·
 *       hold <b>Ctrl</b> for <b>lines</b></li>
 * </ul>
 */
public final class LyricsPlacementScreen extends Screen {
	/** Timed demo lyrics shown when the current track has none. */
	static final Lyrics DEMO = Lyrics.parseLrc(
		"[00:00.50] This is how your lyrics will look\n"
			+ "[00:03.20] The line being sung lights up word by word\n"
			+ "[00:06.40] Just like Apple Music\n"
			+ "[00:09.00] Drag me anywhere on your screen\n"
			+ "[00:11.60] Scroll to make me bigger or smaller\n"
			+ "[00:14.20] ♪\n"
			+ "[00:19.00] And I'll stay right where you put me\n"
			+ "[00:22.00] \n",
		23_000);

	/**
	 * Must match the length passed to parseLrc above. The demo clock wraps modulo this value, so
	 * the empty line at 22.00 shows for one second before the demo starts over.
	 */
	static final long DEMO_LENGTH = 23_000;

	/** Snap threshold in pixels, checked against the centre being dragged. */
	private static final int SNAP = 6;

	private final Screen parent;
	private final IslandConfig config = BeldaVikClient.config();
	private final LyricsRenderer view = new LyricsRenderer(BeldaVikClient.island());
	/**
	 * Zero point of the demo clock. nanoTime is used because only elapsed time matters.
	 */
	private final long openedAt = System.nanoTime();

	private boolean dragging;
	/** Where inside the card the grab landed, as card-relative pixels. */
	private double grabX;
	private double grabY;
	/** Which axes are snapped right now, for the guide lines. */
	private boolean snappedX;
	private boolean snappedY;

	public LyricsPlacementScreen(Screen parent) {
		super(Component.translatable("beldavik.lyrics.place.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// Five buttons 92 px wide with four 4 px gaps make a 476 px row. It is centred, so x =
		// width/2 - 238, and it sits 26 px above the bottom edge.
		int w = 92;
		int gap = 4;
		int y = this.height - 26;
		int total = w * 5 + gap * 4;
		int x = this.width / 2 - total / 2;

		this.addRenderableWidget(cycle(
				a -> Component.translatable("beldavik.align." + a.name().toLowerCase(java.util.Locale.ROOT)),
				this.config.lyricsAlign)
			.withValues(IslandConfig.TextAlign.values())
			.create(x, y, w, 20, Component.translatable("beldavik.lyrics.place.align"),
				(b, v) -> this.config.lyricsAlign = v));
		x += w + gap;

		this.addRenderableWidget(cycle(
				v -> Component.translatable("beldavik.lyrics.background."
					+ v.name().toLowerCase(java.util.Locale.ROOT)),
				this.config.lyricsBackground)
			.withValues(IslandConfig.LyricsBackground.values())
			.create(x, y, w, 20, Component.translatable("beldavik.lyrics.place.card"),
				(b, v) -> this.config.lyricsBackground = v));
		x += w + gap;

		// Live offset until the lyrics line up with the sound.
		this.addRenderableWidget(new ConfigScreen.Slider(x, y, w, "beldavik.lyrics.place.timing",
			-2000, 2000, 100, this.config.lyricsOffsetMs,
			value -> String.format(java.util.Locale.ROOT, "%+.1fs", value / 1000.0),
			value -> this.config.lyricsOffsetMs = (int) value));
		x += w + gap;

		// Only anchor, offset, size, width and line count go back to their defaults. Align, card
		// style and timing keep their values.
		this.addRenderableWidget(Button.builder(Component.translatable("beldavik.lyrics.place.reset"), b -> {
				IslandConfig defaults = new IslandConfig();
				this.config.lyricsAnchor = defaults.lyricsAnchor;
				this.config.lyricsX = defaults.lyricsX;
				this.config.lyricsY = defaults.lyricsY;
				this.config.lyricsScale = defaults.lyricsScale;
				this.config.lyricsWidth = defaults.lyricsWidth;
				this.config.lyricsLines = defaults.lyricsLines;
				this.rebuildWidgets();
			}).bounds(x, y, w, 20).build());
		x += w + gap;
		this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> this.onClose()).bounds(x, y, w, 20)
			.build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		TrackInfo track = BeldaVikClient.nowPlaying().current();
		Lyrics real = track == null ? null : BeldaVikClient.lyrics().forTrack(track);
		Lyrics shown = real != null ? real : DEMO;
		// Real lyrics follow the playback clock. The demo loops on the time since this screen
		// opened, for example 25 s after opening gives 25000 % 23000 = 2000 ms.
		long t = real != null
			? BeldaVikClient.lyricsTime(track)
			: (System.nanoTime() - this.openedAt) / 1_000_000 % DEMO_LENGTH;

		g.fill(0, 0, this.width, this.height, 0x50000000);

		// Snap lines while a drag lands on the centre.
		float[] b = this.view.bounds();
		if (this.dragging) {
			if (this.snappedX)
				g.fill(this.width / 2, 0, this.width / 2 + 1, this.height, 0x80ffffff);
			if (this.snappedY)
				g.fill(0, this.height / 2, this.width, this.height / 2 + 1, 0x80ffffff);
		}

		this.view.render(g, shown, t, this.config, true,
			real != null ? BeldaVikClient.header(track) : "Demo Song  ·  Spotify Island");
		// Bounds are read again after render, so the outline and hover test match the card drawn
		// this frame.
		b = this.view.bounds();

		// Hover/drag outline so the target is obvious.
		boolean over = mouseX >= b[0] && mouseX <= b[0] + b[2] && mouseY >= b[1] && mouseY <= b[1] + b[3];
		if (over || this.dragging)
			outline(g, b, this.dragging ? 0xffffffff : 0x90ffffff);

		g.centeredText(this.font, this.title, this.width / 2, 8, 0xffffffff);
		g.centeredText(this.font, Component.translatable("beldavik.lyrics.place.hint"), this.width / 2, 20,
			0xffb4b4bc);
		if (real == null)
			g.centeredText(this.font, Component.translatable("beldavik.lyrics.place.demo"), this.width / 2,
				this.height - 40, 0xff98989f);

		// Widgets are drawn last so the option row stays on top of the card.
		super.extractRenderState(g, mouseX, mouseY, partialTick);
	}

	/**
	 * Left empty on purpose, so the world is not blurred or darkened beyond the 0x50 tint drawn in
	 * extractRenderState.
	 */
	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// Keep the world visible behind this screen.
	}

	/**
	 * Draws a 1 px frame just outside the card's rounded-out bounds. For example, b = (10.4, 20.6,
	 * 100, 30) gives x 9..112 and y 19..52.
	 */
	private static void outline(GuiGraphicsExtractor g, float[] b, int color) {
		int x0 = (int) Math.floor(b[0]) - 1;
		int y0 = (int) Math.floor(b[1]) - 1;
		int x1 = (int) Math.ceil(b[0] + b[2]) + 1;
		int y1 = (int) Math.ceil(b[1] + b[3]) + 1;
		g.fill(x0, y0, x1, y0 + 1, color);
		g.fill(x0, y1 - 1, x1, y1, color);
		g.fill(x0, y0, x0 + 1, y1, color);
		g.fill(x1 - 1, y0, x1, y1, color);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
		// Widgets get the click first, so a button that overlaps the card wins over a grab.
		if (super.mouseClicked(click, doubled))
			return true;
		return this.press(click.x(), click.y(), click.button());
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
		// While a grab is active, drag and release events go only to the card, never to the
		// widgets.
		if (this.dragging)
			return this.drag(click.x(), click.y());
		return super.mouseDragged(click, dx, dy);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent click) {
		if (this.dragging)
			return this.release();
		return super.mouseReleased(click);
	}

	/** Grab the card when a left click lands on it. */
	private boolean press(double mx, double my, int button) {
		float[] b = this.view.bounds();
		if (button != 0 || mx < b[0] || mx > b[0] + b[2] || my < b[1] || my > b[1] + b[3])
			return false;
		this.dragging = true;
		// The grab offset is kept so the card does not jump to put its corner under the cursor.
		this.grabX = mx - b[0];
		this.grabY = my - b[1];
		return true;
	}

	/** Drop the card where it sits and save the placement. */
	private boolean release() {
		this.dragging = false;
		this.snappedX = this.snappedY = false;
		// Saves on every drop, not only when the screen closes.
		this.config.save();
		return true;
	}

	/** Follow the mouse; snap each axis to centre only near the exact middle. */
	private boolean drag(double mx, double my) {
		float[] b = this.view.bounds();
		float w = b[2];
		float h = b[3];

		// Clamps so the card stays fully on screen. If the card is wider than the screen, width -
		// w is negative and left becomes 0.
		double left = Math.max(0, Math.min(this.width - w, mx - this.grabX));
		double top = Math.max(0, Math.min(this.height - h, my - this.grabY));
		double cx = left + w / 2;
		double cy = top + h / 2;

		// The test uses the card centre and is strict, so snapping happens only within 5.x px of
		// the middle.
		this.snappedX = Math.abs(cx - this.width / 2.0) < SNAP;
		this.snappedY = Math.abs(cy - this.height / 2.0) < SNAP;
		if (this.snappedX)
			left = (this.width - w) / 2;
		if (this.snappedY)
			top = (this.height - h) / 2;

		// Attach to the nearest corner/edge/centre of the screen. Centred
		// axes anchor to the card's middle — not whatever edge it happens
		// to sit near — so it stays visually centred across resolutions.
		int column = this.snappedX ? 1 : cx < this.width / 3.0 ? 0 : cx > this.width * 2 / 3.0 ? 2 : 1;
		int row = this.snappedY ? 1 : cy < this.height / 3.0 ? 0 : cy > this.height * 2 / 3.0 ? 2 : 1;
		this.config.lyricsAnchor = IslandConfig.LyricsAnchor.of(column, row);
		// The offset is measured inward from the anchor: from the left edge, from the centred
		// position (signed), or from the right edge. For example, width 854, w 200, left 600 gives
		// cx 700, column 2 and lyricsX 54.
		this.config.lyricsX = (int) Math.round(switch (column) {
			case 0 -> left;
			case 1 -> left - (this.width - w) / 2;
			default -> this.width - w - left;
		});
		this.config.lyricsY = (int) Math.round(switch (row) {
			case 0 -> top;
			case 1 -> top - (this.height - h) / 2;
			default -> this.height - h - top;
		});
		return true;
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		// Horizontal-only scrolling is ignored. Only the sign of sy counts, so each event is one
		// step.
		if (sy == 0)
			return false;
		int dir = sy > 0 ? 1 : -1;

		// Shift changes width by 10 within 80..600. Ctrl or left Super changes lines by 1 within
		// 2..9. Otherwise scale changes by 0.1, rounded to one decimal so float error cannot build
		// up (1.0 becomes 1.1), within 0.5..3.0.
		if (this.keyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT)
			|| this.keyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT))
			this.config.lyricsWidth = Math.max(80, Math.min(600, this.config.lyricsWidth + dir * 10));
		else if (this.keyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL)
			|| this.keyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL)
			|| this.keyDown(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SUPER))
			this.config.lyricsLines = Math.max(2, Math.min(9, this.config.lyricsLines + dir));
		else
			this.config.lyricsScale = Math.max(0.5f,
				Math.min(3.0f, Math.round((this.config.lyricsScale + dir * 0.1f) * 10) / 10.0f));
		return true;
	}

	private boolean keyDown(int key) {
		// Reads the live key state from the GLFW window, because the scroll event carries no
		// modifiers.
		long window = this.minecraft.getWindow().handle();
		return org.lwjgl.glfw.GLFW.glfwGetKey(window, key) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void removed() {
		// Saves again when the screen goes away, covering changes made by scrolling and the option
		// row.
		this.config.save();
	}

	@Override
	public void onClose() {
		this.minecraft.setScreenAndShow(this.parent);
	}

	private static <T> CycleButton.Builder<T> cycle(java.util.function.Function<T, Component> name, T initial) {
		return CycleButton.builder(name, initial);
	}
}

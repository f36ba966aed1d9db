package dev.beldavik;

import com.mojang.blaze3d.platform.InputConstants;

import dev.beldavik.lyrics.Lyrics;
import dev.beldavik.lyrics.LyricsService;
import dev.beldavik.media.TrackInfo;
import dev.beldavik.render.IslandRenderer;
import dev.beldavik.render.LyricsRenderer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point. Config, the now-playing source and the island renderer are statics that are
 * set once in onInitializeClient, so their accessors return null before that.
 */
public final class BeldaVikClient implements ClientModInitializer {
	public static final String MOD_ID = "beldavik";
	public static final Logger LOGGER = LoggerFactory.getLogger("Spotify Island");

	private static IslandConfig config;
	private static NowPlaying nowPlaying;
	private static boolean previewing; // keeps the now-playing source active regardless of world

	private static final LyricsService lyrics = new LyricsService();
	public static LyricsService lyrics() { return lyrics; }
	private static IslandRenderer islandRenderer;
	public static IslandRenderer island() { return islandRenderer; }

	// Lyrics playback position: the live track position plus the configured sync offset.
	public static long lyricsTime(TrackInfo track) {
		// Needs config to be loaded. At position 10000 ms with an offset of 300 the lookup uses
		// 10300 ms, so a positive offset shows lines sooner.
		return track.livePositionMs() + config.lyricsOffsetMs;
	}
	public static IslandConfig config() { return config; }
	public static NowPlaying nowPlaying() { return nowPlaying; }
	static void setPreviewing(boolean value) { previewing = value; }

	// the "no lyrics" notice is built once and shown for a few seconds per track
	private static Lyrics noLyrics;
	private static String noticeTrack;
	private static long noticeUntil;

	@Override
	public void onInitializeClient() {
		// run AWT headless unless something already chose otherwise
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}

		config = IslandConfig.load();
		nowPlaying = new NowPlaying();
		// one renderer shared by the island element and the lyrics view
		IslandRenderer island = new IslandRenderer();
		islandRenderer = island;
		LyricsRenderer lyricsView = new LyricsRenderer(island);
		DevShots.register(island);

		// deactivate the now-playing source when the client closes
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> nowPlaying.setActive(false));

		KeyMapping.Category category =
			KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "main"));
		// Expand and lyrics are bound to J and K by default; the other actions start unbound.
		KeyMapping expand = key("expand", GLFW.GLFW_KEY_J, category);
		KeyMapping toggle = key("toggle", InputConstants.UNKNOWN.getValue(), category);
		KeyMapping playPause = key("playpause", InputConstants.UNKNOWN.getValue(), category);
		KeyMapping next = key("next", InputConstants.UNKNOWN.getValue(), category);
		KeyMapping previous = key("previous", InputConstants.UNKNOWN.getValue(), category);
		KeyMapping toggleLyrics = key("lyrics", GLFW.GLFW_KEY_K, category);

		// Runs once per client tick. Each while loop drains every click queued since the last
		// tick, so two presses toggle twice.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// keep the now-playing source active while previewing, or while the
			// island or lyrics are enabled in an eligible world
			nowPlaying.setActive(previewing
				|| ((config.enabled || config.lyricsEnabled) && inEligibleWorld(client)));
			while (expand.consumeClick()) island.toggleExpanded();
			// Every toggle is saved straight away, once per click.
			while (toggleLyrics.consumeClick()) {
				config.lyricsEnabled = !config.lyricsEnabled;
				config.save();
			}
			while (toggle.consumeClick()) {
				config.enabled = !config.enabled;
				config.save();
			}
			while (playPause.consumeClick()) {
				nowPlaying.source().playPause();
				island.pulse(1);
			}
			while (next.consumeClick()) {
				nowPlaying.source().next();
				island.pulse(2);
			}
			while (previous.consumeClick()) {
				nowPlaying.source().previous();
				island.pulse(0);
			}
		});

		// lyrics are added first, the island after them so it draws on top
		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "lyrics"),
			(graphics, tickCounter) -> renderLyrics(graphics, lyricsView));
		// Outside an eligible world the island still renders, but with a null track, so its
		// renderer decides what to show.
		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "island"),
			(graphics, tickCounter) -> island.render(graphics,
				inEligibleWorld(Minecraft.getInstance()) ? nowPlaying.current() : null,
				config));
	}

	private static void renderLyrics(GuiGraphicsExtractor graphics, LyricsRenderer view) {
		var client = Minecraft.getInstance();
		TrackInfo track = config.lyricsEnabled && inEligibleWorld(client) ? nowPlaying.current() : null;
		// With lyricsHideWhenPaused set, a paused track counts as no track, so nothing is drawn.
		if (track != null && !track.playing() && config.lyricsHideWhenPaused) track = null;
		// the lyrics placement and settings screens take over; hide the live HUD lyrics
		if (client.gui.screen() instanceof LyricsPlacementScreen
				|| client.gui.screen() instanceof LyricsSettingsScreen) track = null;

		Lyrics found = track == null ? null : lyrics.forTrack(track);
		if (found == null && track != null && config.lyricsNotice
				// only when the lookup finished and found nothing — not while
				// still fetching or after a failed lookup
				&& lyrics.status(track) == LyricsService.Status.NONE) {
			// show the notice for four seconds after a new track starts
			if (!track.id().equals(noticeTrack)) {
				noticeTrack = track.id();
				// 4_000_000_000 ns is 4 s. The window restarts only when the track id changes, so
				// returning to the same id does not show the notice again.
				noticeUntil = Clock.nanos() + 4_000_000_000L;
			}
			// Built once on first need and reused for every track afterwards.
			if (noLyrics == null) noLyrics = Lyrics.notice(
				Component.translatable("beldavik.lyrics.none").getString());
			if (Clock.nanos() < noticeUntil) found = noLyrics;
		}
		// Time 0 is passed when there is no track.
		view.render(graphics, found, track == null ? 0 : lyricsTime(track), config, false,
			header(track));
	}

	/** Title line shown once before the words. */
	public static String header(TrackInfo track) {
		if (track == null) return null;
		// Gives "Title  ·  Artist", or just the title when the artist is null or blank.
		return track.artist() == null || track.artist().isBlank()
			? track.title() : track.title() + "  ·  " + track.artist();
	}

	private static boolean inEligibleWorld(Minecraft client) {
		// Both a level and a connection are needed, so the title screen and loading screens never
		// count.
		if (client.level == null || client.getConnection() == null) return false;
		// With multiplayerOnly set, worlds on the integrated singleplayer server are excluded.
		return !config.multiplayerOnly || !client.hasSingleplayerServer();
	}

	/**
	 * The translation key is "key.beldavik.<name>". InputConstants.UNKNOWN leaves the mapping
	 * unbound.
	 */
	private static KeyMapping key(String name, int defaultKey, KeyMapping.Category category) {
		return KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.beldavik." + name, InputConstants.Type.KEYSYM, defaultKey, category));
	}
}

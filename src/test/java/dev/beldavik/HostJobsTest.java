/*
 * Tests the client mod end to end through the shared TestGame harness: pressing registered key
 * mappings, running paced ticks, reading HUD text and framebuffer pixels, and clicking through
 * config screens. The game starts once for the whole class, and config is the live object the mod
 * reads, so changes persist between tests unless a test restores them. Before each test the screen
 * is closed, a multiplayer world is joined and the enabled, lyrics and multiplayer-only flags are
 * switched on. Several assertions depend on the track and lyrics that the harness plays.
 */
package dev.beldavik;

import static dev.beldavik.TestGame.click;
import static dev.beldavik.TestGame.hud;
import static dev.beldavik.TestGame.mc;
import static dev.beldavik.TestGame.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.beldavik.api.IslandActivity;
import dev.beldavik.lyrics.LyricsService;
import dev.beldavik.media.TrackInfo;
import dev.beldavik.render.Theme;
import dev.frameback.api.ExportClock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod's jobs, driven the way the host drives them: entry points, ticks, keys, HUD, screens. */
class HostJobsTest {
    /**
     * The mod's own config instance; changing its fields changes what the next tick draws.
     */
    private static IslandConfig config;
    private static Path configFile;

    @BeforeAll
    static void load() throws Exception {
        TestGame.start();
        config = BeldaVikClient.config();
        configFile = mc.gameDirectory.toPath().resolve("config/beldavik.json");
    }

    @BeforeEach
    void inMultiplayerWorld() {
        mc.setScreenAndShow(null);
        mc.setWorld(false);
        // A chained assignment that sets all three flags to true.
        config.enabled = config.lyricsEnabled = config.multiplayerOnly = true;
    }

    private static void press(String name) {
        // Only the mod's keys under key.beldavik. are searched; an unknown name fails the test
        // through orElseThrow.
        KeyMappingHelper.REGISTERED.stream().filter(k -> k.getName().equals("key.beldavik." + name))
                .findFirst().orElseThrow().click();
    }

    private static boolean has(List<String> texts, String part) {
        return texts.stream().anyMatch(s -> s.contains(part));
    }

    @Test
    void entryPointRegistersConfigKeysAndHudElements() {
        assertTrue(Files.exists(configFile));
        // The exact registration order is asserted, so any new key mapping must be added here.
        assertEquals(List.of("key.beldavik.expand", "key.beldavik.toggle", "key.beldavik.playpause",
                "key.beldavik.next", "key.beldavik.previous", "key.beldavik.lyrics"),
                KeyMappingHelper.REGISTERED.stream().map(KeyMapping::getName).toList());
        assertEquals(List.of("beldavik:lyrics", "beldavik:island"),
                HudElementRegistry.ELEMENTS.keySet().stream().map(id -> id.namespace() + ":" + id.path()).toList());
    }

    @Test
    void configLoadClampsMigratesAndSurvivesABrokenFile() throws Exception {
        try {
            // Scale 9 is clamped to 4.0, one lyrics line is raised to 2, lyricsCard false becomes
            // background NONE and is dropped from the rewritten file, and a null theme falls back
            // to the default.
            Files.writeString(configFile, "{\"scale\": 9, \"lyricsLines\": 1, \"lyricsCard\": false, \"theme\": null}");
            IslandConfig read = IslandConfig.load();
            assertEquals(4.0f, read.scale);
            assertEquals(2, read.lyricsLines);
            assertEquals(IslandConfig.LyricsBackground.NONE, read.lyricsBackground);
            assertNull(read.lyricsCard);
            assertEquals(Theme.DYNAMIC_ISLAND, read.theme);
            assertTrue(!Files.readString(configFile).contains("lyricsCard"));

            // A file that fails to parse yields defaults, and the file itself is left unchanged.
            Files.writeString(configFile, "{\"scale\": [broken");
            assertEquals(1.0f, IslandConfig.load().scale);
            assertEquals("{\"scale\": [broken", Files.readString(configFile)); // not overwritten
        } finally {
            // Writes the live config back so later tests find the file in its normal state.
            config.save();
        }
    }

    @Test
    void islandShowsTheTrackOnlyInAnEligibleWorld() throws Exception {
        ticks(20);
        assertTrue(has(hud("island"), "Blinding"), hud("island").toString());
        // A singleplayer world hides the island while multiplayerOnly is on; the 30 ticks let it
        // fade out.
        mc.setWorld(true); // singleplayer, while multiplayerOnly is on
        ticks(30);
        assertEquals(List.of(), hud("island"));
        config.multiplayerOnly = false;
        ticks(20);
        assertTrue(has(hud("island"), "Blinding"));
        config.enabled = false;
        // No ticks are needed here, because a disabled island returns before drawing anything.
        assertEquals(List.of(), hud("island"));
    }

    @Test
    void expandKeyTogglesTheCard() throws Exception {
        ticks(20);
        // The artist line is drawn only by the expanded card. Whichever state the island starts
        // in, the press must flip it.
        boolean expanded = has(hud("island"), "The Weeknd");
        press("expand");
        // 25 ticks let the size and weight springs settle past their midpoint, where the other
        // mode's content takes over.
        ticks(25);
        assertNotEquals(expanded, has(hud("island"), "The Weeknd"));
    }

    @Test
    void toggleKeysFlipAndSave() throws Exception {
        press("toggle");
        press("lyrics");
        ticks(1);
        assertTrue(!config.enabled && !config.lyricsEnabled);
        String saved = Files.readString(configFile);
        assertTrue(saved.contains("\"enabled\": false") && saved.contains("\"lyricsEnabled\": false"), saved);
        press("toggle");
        press("lyrics");
        ticks(1);
        assertTrue(config.enabled && config.lyricsEnabled);
    }

    @Test
    void playPauseKeyPulsesItsControl() throws Exception {
        ticks(20);
        // Expands only if not already expanded; the 30 ticks let the card reach its full size.
        if (!has(hud("island"), "The Weeknd")) press("expand");
        ticks(30);
        // expanded card at the top centre: play/pause sits at (427, 196) in window pixels
        int before = mc.gameRenderer.mainRenderTarget().image.getRGB(443, 196) & 0xFF;
        press("playpause");
        // One tick draws the flash before it decays.
        ticks(1);
        int flash = mc.gameRenderer.mainRenderTarget().image.getRGB(443, 196) & 0xFF;
        assertTrue(flash > before + 20, before + " -> " + flash);
    }

    @Test
    void activityShowsOnTheIslandAndExpires() throws Exception {
        IslandActivity.show("success", "Saved", "world one");
        ticks(10);
        assertTrue(has(hud("island"), "Saved"));
        // Waits 2.7 s of wall time with no ticks, so the activity must expire on real time alone.
        Thread.sleep(2700);
        assertNull(IslandActivity.active());
    }

    @Test
    void lyricsPanelShowsTheFoundLines() throws Exception {
        TrackInfo track = null;
        // Lyrics arrive asynchronously, so this polls for up to 300 ticks for the current track to
        // reach READY.
        for (int i = 0; i < 300; i++) {
            ticks(1);
            track = BeldaVikClient.nowPlaying().current();
            if (track != null && BeldaVikClient.lyrics().status(track) == LyricsService.Status.READY) break;
        }
        assertEquals(LyricsService.Status.READY, BeldaVikClient.lyrics().status(track));
        ticks(20);
        assertTrue(has(hud("lyrics"), "glow"), hud("lyrics").toString());
    }

    @Test
    void songPositionFollowsTheExportClock() {
        TrackInfo track = new TrackInfo("t", "T", "A", "", 200_000, 30_000, true, null, System.nanoTime());
        // While exporting, the live position follows export frames rather than wall time: 60
        // frames of 1/60 s advance it by 1000 ms, within 1 ms.
        ExportClock.setExporting(true);
        try {
            long start = track.livePositionMs();
            for (int i = 0; i < 60; i++) ExportClock.frame();
            assertEquals(1000, track.livePositionMs() - start, 1); // 60 frames of 1/60 s
            TrackInfo paused = new TrackInfo("t", "T", "A", "", 200_000, 40_000, false, null, System.nanoTime());
            // A paused track shows no further advance across frames.
            assertEquals(1000, paused.livePositionMs() - start, 1); // a pause holds the position
            for (int i = 0; i < 60; i++) ExportClock.frame();
            assertEquals(1000, paused.livePositionMs() - start, 1);
            // After 120 frames in total, the playing track reads only +1000, because the second 60
            // frames fell in the pause; 60 more frames bring it to +2000, within 2 ms.
            assertEquals(1000, track.livePositionMs() - start, 1); // resumed where it was paused
            for (int i = 0; i < 60; i++) ExportClock.frame();
            assertEquals(2000, track.livePositionMs() - start, 2);
        } finally {
            // Turns exporting back off so that later tests use wall time again.
            ExportClock.setExporting(false);
        }
    }

    @Test
    void configScreenChangesSettingsAndSavesOnClose() throws Exception {
        // A null parent means Done closes to no screen at all, as asserted below.
        mc.setScreenAndShow(TestGame.modMenu.getModConfigScreenFactory().create(null));
        ticks(10);
        assertTrue(has(TestGame.screenTexts(), "Blinding"));
        Theme theme = config.theme;
        click("Theme");
        assertNotEquals(theme, config.theme);
        click("Done");
        assertNull(mc.gui.screen());
        assertTrue(Files.readString(configFile).contains(config.theme.name()));
        // Restores the theme in memory only; the file keeps the changed theme until the next save.
        config.theme = theme;
    }

    @Test
    void lyricsScreensEditAndPlaceTheCard() throws Exception {
        mc.setScreenAndShow(TestGame.modMenu.getModConfigScreenFactory().create(null));
        click("Lyrics settings");
        assertInstanceOf(LyricsSettingsScreen.class, mc.gui.screen());
        click("Text");
        IslandConfig.TextAlign align = config.lyricsAlign;
        click("Align");
        assertNotEquals(align, config.lyricsAlign);

        click("Move lyrics");
        var screen = mc.gui.screen();
        assertInstanceOf(LyricsPlacementScreen.class, screen);
        ticks(2);
        // the card starts at the middle left; drag it to the top right
        screen.mouseClicked(new MouseButtonEvent(12, screen.height / 2.0, 0), false);
        screen.mouseDragged(new MouseButtonEvent(400, 40, 0), 388, 40 - screen.height / 2.0);
        screen.mouseReleased(new MouseButtonEvent(400, 40, 0));
        assertEquals(IslandConfig.LyricsAnchor.TOP_RIGHT, config.lyricsAnchor);
        // One scroll notch up must give a lyrics scale of 1.1.
        screen.mouseScrolled(400, 40, 0, 1);
        assertEquals(1.1f, config.lyricsScale);
        // Closing the placement screen returns to its parent, the lyrics settings screen.
        screen.onClose();
        assertInstanceOf(LyricsSettingsScreen.class, mc.gui.screen());
        click("Done");
        // Done on the settings screen saves the file, which must contain both the new anchor and
        // the new alignment.
        String saved = Files.readString(configFile);
        assertTrue(saved.contains("TOP_RIGHT") && saved.contains(config.lyricsAlign.name()), saved);
    }
}

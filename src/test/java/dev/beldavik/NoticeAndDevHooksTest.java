/*
 * Starts the game with two dev system properties set, then removes one served lyrics record so the
 * playing track's lookup ends in NONE. It checks that the lyrics HUD shows a notice containing
 * "synced" and that the notice is gone after four seconds. It then ticks until the game stops by
 * itself and counts the screenshots left behind.
 */
package dev.beldavik;

import static dev.beldavik.TestGame.hud;
import static dev.beldavik.TestGame.mc;
import static dev.beldavik.TestGame.ticks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.beldavik.lyrics.LyricsService;
import dev.beldavik.media.TrackInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Jobs that need a JVM of their own: the fake track with no lyrics to find, and the dev hooks. */
class NoticeAndDevHooksTest {
    @Test
    void noLyricsNoticeShowsForFourSecondsThenDevHooksTourAndQuit() throws Exception {
        // These are set before TestGame.start(), which runs the mod's client entry points.
        System.setProperty("beldavik.dev.shots", "true");
        System.setProperty("beldavik.dev.lyricsSettings", "true");
        TestGame.start();
        // start() wrote this record into the served folder, so deleting it leaves the track with
        // nothing to find.
        Files.delete(TestGame.data.resolve("lyrics/blinding.lrc"));
        mc.setWorld(false);
        TrackInfo track = null;
        // This runs for at most 150 ticks and stops once a track is playing and its lyrics status
        // is NONE.
        for (int i = 0; i < 150 && (track == null || BeldaVikClient.lyrics().status(track) != LyricsService.Status.NONE); i++) {
            ticks(1);
            track = BeldaVikClient.nowPlaying().current();
        }
        assertTrue(TestGame.hud("lyrics").stream().anyMatch(s -> s.contains("synced")), hud("lyrics").toString());
        // This waits 4.1 s of wall-clock time, just past four seconds, and then runs ten ticks so
        // the client moves on.
        Thread.sleep(4100);
        ticks(10);
        assertEquals(0, hud("lyrics").stream().filter(s -> s.contains("synced")).count());

        // the tour: the settings screen opens at tick 200, six screenshots, quit at tick 400
        while (mc.isRunning()) {
            mc.tick();
            if (mc.isRunning() && mc.gui.screen() != null) assertInstanceOf(LyricsSettingsScreen.class, mc.gui.screen());
        }
        assertEquals(6, new File(mc.gameDirectory, "screenshots").list().length);
    }
}

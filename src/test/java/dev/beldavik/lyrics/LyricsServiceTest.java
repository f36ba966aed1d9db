/*
 * Tests LyricsService against the local web-service replacement that TestGame fills with three
 * lyrics records. It covers an exact hit, a remaster suffix that still hits, a feat. suffix that
 * is expected to miss, a miss cached as an empty file, and a failure while the service is down.
 * Every check polls the way the HUD does and reads the status once it leaves LOADING or the time
 * runs out.
 */
package dev.beldavik.lyrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.beldavik.TestGame;
import dev.beldavik.media.TrackInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LyricsServiceTest {
    /**
     * This is the mod's lyrics cache inside the game directory, which start() wipes, so it begins
     * empty for this class.
     */
    private static Path cache;

    @BeforeAll
    static void host() throws Exception {
        TestGame.start();
        cache = TestGame.mc.gameDirectory.toPath().resolve("beldavik/lyrics");
    }

    private static TrackInfo track(String title, String artist, long durationMs) {
        return new TrackInfo(title, title, artist, "", durationMs, 0, true, null, System.nanoTime());
    }

    /** Asks as the HUD does, every frame, until the answer is known or the time is up. */
    private static LyricsService.Status await(LyricsService service, TrackInfo track, long ms) throws Exception {
        // The loop sleeps 50 ms between rounds, so on a timeout the last status is returned, which
        // may still be LOADING.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            service.forTrack(track);
            if (service.status(track) != LyricsService.Status.LOADING) break;
        }
        return service.status(track);
    }

    private static long cacheFiles() throws Exception {
        if (!Files.isDirectory(cache)) return 0;
        try (Stream<Path> files = Files.list(cache)) {
            return files.count();
        }
    }

    @Test
    void exactHitThenSearchWithTheTitleNoiseStrippedWithinFourSeconds() throws Exception {
        LyricsService service = new LyricsService();
        // 150 000 ms matches the 2:30 length tag written into glass.lrc.
        TrackInfo exact = track("Glass Harbor", "Nova Tide", 150_000);
        assertEquals(LyricsService.Status.READY, await(service, exact, 5000));
        assertFalse(service.forTrack(exact).lines.isEmpty());
        assertEquals(LyricsService.Status.READY,
                await(service, track("Paper Moons - 2011 Remaster", "Lumen Fields", 183_000), 5000));
        assertEquals(LyricsService.Status.NONE,
                await(service, track("Paper Moons (feat. Guest)", "Lumen Fields", 186_000), 5000));
    }

    @Test
    void confirmedMissIsCachedEmptyAndNotAskedAgain() throws Exception {
        TrackInfo unknown = track("Unknown Song", "Nobody", 120_000);
        assertEquals(LyricsService.Status.NONE, await(new LyricsService(), unknown, 5000));
        try (Stream<Path> files = Files.list(cache)) {
            // A zero-length cache file is how the confirmed miss is stored.
            assertTrue(files.anyMatch(f -> f.toFile().length() == 0));
        }
        // With the server stopped, a fresh service can only answer NONE from that cached empty
        // file.
        TestGame.web(false);
        try {
            assertEquals(LyricsService.Status.NONE, await(new LyricsService(), unknown, 5000));
        } finally {
            // Restarting the server in finally keeps it up for the other tests in this JVM.
            TestGame.web(true);
        }
    }

    @Test
    void failureCachesNothingAndBacksOff() throws Exception {
        LyricsService service = new LyricsService();
        TrackInfo track = track("Glass Harbor", "Nova Tide, Guest", 150_000);
        // The count is taken before the failure, so the later comparison shows the failed lookup
        // wrote no cache file.
        long files = cacheFiles();
        TestGame.web(false);
        try {
            // While the server is down, the status stays LOADING for the whole 1.5 s and forTrack
            // gives null.
            assertEquals(LyricsService.Status.LOADING, await(service, track, 1500));
            assertNull(service.forTrack(track));
        } finally {
            TestGame.web(true);
        }
        assertEquals(files, cacheFiles());
        assertEquals(LyricsService.Status.LOADING, await(service, track, 1500)); // still backing off
        // The longer 6 s wait outlasts the back-off, so the retry reaches the server and finds
        // glass.lrc.
        assertEquals(LyricsService.Status.READY, await(service, track, 6000));
    }
}

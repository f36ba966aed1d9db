/*
 * Checks Artwork's two sources of cover art: an image file the track names, and, when it names
 * none, an online fallback that the local web service answers with a red 64x64 cover. Both tests
 * poll update until the accent leaves its default and then compare colour channels to tell which
 * image was decoded.
 */
package dev.beldavik.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.beldavik.TestGame;
import dev.beldavik.media.TrackInfo;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArtworkTest {
    private static final int DEFAULT_ACCENT = 0xFFE5E5EA;

    @BeforeAll
    static void host() throws Exception {
        TestGame.start();
    }

    private static TrackInfo track(String artwork) {
        return new TrackInfo("g", "Glass Harbor", "Nova Tide", "", 150_000, 0, true, artwork, System.nanoTime());
    }

    @Test
    void reportedFileIsDecodedIntoARoundedTextureAndAccent() throws Exception {
        File file = new File(TestGame.mc.gameDirectory, "blue.png");
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // 0x2040C0 is mostly blue, so the accent's low byte (blue) should exceed bits 16 to 23
        // (red).
        for (int i = 0; i < 40 * 30; i++) image.setRGB(i % 40, i / 40, 0x2040C0);
        ImageIO.write(image, "png", file);
        Artwork art = new Artwork();
        // The loop polls at most 100 times, 20 ms apart, until the asynchronous decode changes the
        // accent.
        for (int i = 0; i < 100 && art.accent == DEFAULT_ACCENT; i++, Thread.sleep(20)) art.update(track(file.getPath()), false);
        assertTrue((art.accent & 0xFF) > (art.accent >> 16 & 0xFF), Integer.toHexString(art.accent));
        assertNotNull(art.texture(32, 6f));
    }

    @Test
    void noReportedArtLooksOnlineOnlyWhenTheFallbackIsOn() throws Exception {
        Artwork online = new Artwork(), offline = new Artwork();
        TrackInfo track = track(null);
        for (int i = 0; i < 200 && online.accent == DEFAULT_ACCENT; i++, Thread.sleep(25)) {
            online.update(track, true);
            offline.update(track, false);
        }
        // the cover served for "Nova Tide Glass Harbor" is red
        assertTrue((online.accent >> 16 & 0xFF) > (online.accent & 0xFF), Integer.toHexString(online.accent));
        assertNotNull(online.texture(32, 6f));
        // offline got the same 200 updates with the fallback off, so it must keep the default
        // accent and have no texture.
        assertEquals(DEFAULT_ACCENT, offline.accent);
        assertNull(offline.texture(32, 6f));
    }
}

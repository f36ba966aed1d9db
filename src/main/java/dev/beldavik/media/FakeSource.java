/*
 * Hands the sink one fixed, playing snapshot on start and ignores every playback command, so the
 * HUD can be previewed without a real player.
 */
package dev.beldavik.media;

import java.util.function.Consumer;

/** Synthetic "now playing" used to preview the HUD visuals. Enable with -Dbeldavik.dev.fakeTrack=true. */
final class FakeSource implements MediaSource {
    private final long startedAt = System.nanoTime();

    @Override
    public void start(Consumer<TrackInfo> sink) {
        // The position starts 20 s in and adds the time since construction, so a start 5 s after
        // construction reports 25000 ms.
        long pos = 20_000 + (System.nanoTime() - startedAt) / 1_000_000;
        sink.accept(new TrackInfo("fake", "Blinding Lights", "The Weeknd", "After Hours",
                200_000, pos, true, null, System.nanoTime()));
    }

    @Override
    public void stop() {}

    @Override
    public void playPause() {}

    @Override
    public void next() {}

    @Override
    public void previous() {}
}

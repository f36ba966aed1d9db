package dev.beldavik.media;

import dev.beldavik.Clock;

/** One snapshot of the playing track, as reported by a {@link MediaSource}. */
public record TrackInfo(String id, String title, String artist, String album,
                        long durationMs, long positionMs, boolean playing,
                        String artwork, long sampledAtNanos) {
    /** Where the song is right now, extrapolated from the snapshot and passed through {@link Clock}. */
    public long livePositionMs() {
        long pos = positionMs;
        // Only a playing track advances, e.g. sampled at 30000 ms and 1.5 s ago gives 31500.
        if (playing) pos += (System.nanoTime() - sampledAtNanos) / 1_000_000;
        // Clamped to [0, duration]; an unknown duration of 0 clamps only below.
        long real = durationMs > 0 ? Math.max(0, Math.min(pos, durationMs)) : Math.max(0, pos);
        return Clock.songPosition(id, real, playing, durationMs);
    }

    public float progress() {
        return durationMs > 0 ? (float) livePositionMs() / durationMs : 0f;
    }
}

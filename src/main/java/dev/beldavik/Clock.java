package dev.beldavik;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Time source that follows Frameback's export clock when that mod is present.
 *
 * <p>{@code dev.frameback.api.ExportClock} is only reached through {@link MethodHandle}s resolved
 * by name, never through a typed field or import, so Frameback stays an optional dependency: if the
 * class isn't on the classpath the handles stay null and the wall clock is used.</p>
 */
public final class Clock {
    private static final MethodHandle NANOS;
    private static final MethodHandle EXPORTING;

    static {
        MethodHandle nanos = null;
        MethodHandle exporting = null;
        try {
            Class<?> c = Class.forName("dev.frameback.api.ExportClock");
            nanos = MethodHandles.publicLookup().findStatic(c, "nanoTime", MethodType.methodType(long.class));
            exporting = MethodHandles.publicLookup().findStatic(c, "exporting", MethodType.methodType(boolean.class));
        } catch (Throwable ignored) {
            // Frameback not installed; fall back to the wall clock below.
        }
        NANOS = nanos;
        EXPORTING = exporting;
        if (nanos != null) {
            BeldaVikClient.LOGGER.info("Spotify Island: following Frameback's clock while it exports");
        }
    }

    private Clock() {
    }

    /** Frameback's clock when available, else {@link System#nanoTime()}. */
    public static long nanos() {
        if (NANOS != null) {
            try {
                return (long) NANOS.invokeExact();
            } catch (Throwable ignored) {
                // Never let a clock hiccup break the HUD.
            }
        }
        return System.nanoTime();
    }

    public static boolean exporting() {
        if (EXPORTING != null) {
            try {
                return (boolean) EXPORTING.invokeExact();
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    private static String anchorTrack;
    private static long anchorPosition;
    private static long anchorNanos;
    private static boolean anchored;
    private static boolean anchorPlaying;

    /**
     * The song position to render <em>this frame</em>.
     *
     * <p>Outside an export this is just the reported position. While Frameback is exporting, the
     * first reported position of a track is taken as an anchor and advanced on {@link #nanos()}
     * only while the song is playing, clamped to the track's duration when one is known.</p>
     */
    public static synchronized long songPosition(String trackId, long realPositionMs, boolean playing,
                                                 long durationMs) {
        if (!exporting()) {
            anchored = false;
            return realPositionMs;
        }
        long now = nanos();
        if (!anchored || !trackId.equals(anchorTrack)) {
            anchored = true;
            anchorTrack = trackId;
            anchorPosition = realPositionMs;
            anchorNanos = now;
            anchorPlaying = playing;
        } else if (playing != anchorPlaying) {
            // A pause or resume moves the anchor to the position reached, so paused time is skipped.
            anchorPosition += anchorPlaying ? (now - anchorNanos) / 1_000_000L : 0L;
            anchorNanos = now;
            anchorPlaying = playing;
        }
        long pos = anchorPosition + (playing ? (now - anchorNanos) / 1_000_000L : 0L);
        return durationMs > 0 ? Math.max(0L, Math.min(pos, durationMs)) : Math.max(0L, pos);
    }
}

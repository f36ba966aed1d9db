package dev.beldavik.media;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Reports what is playing in the system's media player. Implementations must be tolerant of the
 * player going away at any time: polling just starts reporting "nothing playing".
 */
public interface MediaSource {
    /** Starts the source. The sink gets a fresh snapshot, or {@code null} when nothing is playing. */
    void start(Consumer<TrackInfo> sink);

    void stop();

    void playPause();

    void next();

    void previous();

    /**
     * The fake-track property wins over the OS check. Any os.name that names neither mac nor win,
     * including an empty one, falls through to Linux.
     */
    static MediaSource forCurrentOs() {
        if (Boolean.getBoolean("beldavik.dev.fakeTrack")) return new FakeSource();
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) return new MacSpotifySource();
        if (os.contains("win")) return new WindowsMediaSource();
        return new LinuxPlayerctlSource();
    }
}

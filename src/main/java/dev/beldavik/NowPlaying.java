package dev.beldavik;

import dev.beldavik.media.MediaSource;
import dev.beldavik.media.TrackInfo;

/**
 * Owns the active {@link MediaSource} and keeps its latest track in a
 * volatile field, so the render thread can read it without locks.
 */
public final class NowPlaying {
	private final MediaSource source = MediaSource.forCurrentOs();
	private volatile TrackInfo current;
	private boolean running;

	/** Starts or stops the media source; stopping clears the current track. */
	public void setActive(boolean active) {
		// Calling with the current state does nothing, so the source is never started or stopped
		// twice.
		if (active == this.running)
			return;
		this.running = active;
		if (active) {
			this.source.start(track -> {
				// Drops tracks that arrive after setActive(false), so a late callback does not
				// restore the track cleared on stop.
				if (this.running)
					this.current = track;
			});
		} else {
			this.source.stop();
			// Cleared after stopping, so readers see null and not a stale track.
			this.current = null;
		}
	}

	/** Latest track, or null when there is none. Cheap; call per frame. */
	public TrackInfo current() {
		return this.current;
	}

	public MediaSource source() {
		return this.source;
	}
}

package dev.beldavik.media;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Shared scheduling loop for the sources that poll an external program on a fixed interval. The
 * sink always receives a (possibly {@code null}) result, even when a tick throws, so the HUD
 * decays instead of freezing.
 */
abstract class PollingSource implements MediaSource {
    private ScheduledExecutorService executor;

    /** Reads the player once; {@code null} when nothing is playing or the player is gone. */
    protected abstract TrackInfo poll();

    protected long intervalMs() {
        return 1000;
    }

    @Override
    public void start(Consumer<TrackInfo> sink) {
        // Daemon thread, so the poll loop doesn't keep the JVM alive on exit.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BeldaVik-poll");
            t.setDaemon(true);
            return t;
        });
        // Fixed delay, not fixed rate: a slow poll, up to the process timeouts of 2–3 s, pushes
        // the next one back instead of stacking runs.
        executor.scheduleWithFixedDelay(() -> {
            try {
                sink.accept(poll());
            } catch (Throwable t) {
                sink.accept(null);
            }
        }, 0, intervalMs(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        // shutdownNow also interrupts a poll in progress; stop before start does nothing.
        if (executor != null) executor.shutdownNow();
    }
}

/*
 * Runs one long-lived PowerShell helper, copied out of the jar, and turns each JSON line it prints
 * into a TrackInfo for the sink. A daemon thread supervises the helper. When the helper exits or
 * fails to start, the sink is told that nothing is playing and the helper is restarted after a
 * growing delay. Playback commands are written to a file in the work directory that is also passed
 * to the helper. Calling stop clears the running flag and destroys the helper.
 */
package dev.beldavik.media;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.beldavik.BeldaVikClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Consumer;

/**
 * Windows via an embedded PowerShell helper that prints JSON lines on stdout; playback commands
 * are handed to it through a file in its work directory. One long-lived helper avoids spawning a
 * process per poll.
 */
final class WindowsMediaSource implements MediaSource {
    /**
     * Created on the first start attempt and reused for every restart; until it exists, send drops
     * commands.
     */
    private Path workDir;
    /**
     * Volatile because stop runs on a different thread from supervise and must see the current
     * helper.
     */
    private volatile Process process;
    /**
     * Checked by both the supervise loop and the read loop; stop clears it from another thread.
     */
    private volatile boolean running;

    @Override
    public void start(Consumer<TrackInfo> sink) {
        running = true;
        Thread t = new Thread(() -> supervise(sink), "BeldaVik-windows");
        t.setDaemon(true);
        t.start();
    }

    private void supervise(Consumer<TrackInfo> sink) {
        // The delay between restarts goes 2000, 4000, 8000 and 16000 ms, then stays at 30000 ms
        // for every later restart.
        long backoffMs = 2000;
        while (running) {
            try {
                Path script = prepareScript();
                // The current pid and the work directory are handed to the script as arguments,
                // and stderr is discarded so it can never fill up and block the helper.
                process = new ProcessBuilder(List.of(
                        "powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
                        "-ExecutionPolicy", "Bypass", "-File", script.toString(),
                        "-ParentPid", Long.toString(ProcessHandle.current().pid()),
                        "-WorkDir", workDir.toString()))
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                // Nothing is ever written to the helper's stdin, because commands travel through
                // command.txt instead.
                process.getOutputStream().close();

                // Blocks for as long as the helper keeps writing lines and running stays true.
                readLines(process.getInputStream(), sink);
            } catch (IOException e) {
                BeldaVikClient.LOGGER.warn("Spotify Island: couldn't start the Windows media helper", e);
            }
            // Reached after the helper ends or fails to start, so the HUD stops showing the last
            // track.
            sink.accept(null);
            // If stop was called during the read, the loop exits here without sleeping.
            if (!running) break;
            try {
                Thread.sleep(backoffMs);
            } catch (InterruptedException e) {
                return;
            }
            backoffMs = Math.min(backoffMs * 2, 30_000);
        }
    }

    /** Copies the helper script bundled in the jar into the work directory so PowerShell can run it as a file. */
    private Path prepareScript() throws IOException {
        // The same directory is kept across restarts, so send and every new helper agree on where
        // command.txt lives.
        if (workDir == null) workDir = Files.createTempDirectory("beldavik");
        Path script = workDir.resolve("windows_media.ps1");
        try (InputStream in = WindowsMediaSource.class.getResourceAsStream(
                "/assets/beldavik/windows_media.ps1")) {
            if (in == null) throw new IOException("windows_media.ps1 missing from mod jar");
            // The script is copied again on every restart, replacing the earlier copy.
            Files.copy(in, script, StandardCopyOption.REPLACE_EXISTING);
        }
        return script;
    }

    private void readLines(InputStream stream, Consumer<TrackInfo> sink) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            // Running is only checked between reads; a read that is already blocked ends when the
            // stream closes, which is why stop also destroys the process.
            while (running && (line = reader.readLine()) != null) {
                // Removes any byte-order mark, which would otherwise keep a JSON line from
                // starting with a brace.
                line = line.replace("\uFEFF", "").trim();
                // Lines that are not JSON objects are skipped.
                if (!line.startsWith("{")) continue;
                try {
                    // A parse that returns null reaches the sink as nothing playing.
                    sink.accept(parse(JsonParser.parseString(line).getAsJsonObject()));
                } catch (RuntimeException ignored) {
                    // A malformed line is skipped; the next one carries a full snapshot again.
                }
            }
        }
    }

    private static TrackInfo parse(JsonObject o) {
        // A "none" key or an empty title means nothing is playing.
        if (o.has("none") || str(o, "title").isEmpty()) return null;
        // If duration, position or playing is missing, get returns null and the call throws;
        // readLines catches the exception and drops the line. The time is stamped when the line is
        // parsed.
        return new TrackInfo(str(o, "id"), str(o, "title"), str(o, "artist"), str(o, "album"),
                o.get("duration").getAsLong(), o.get("position").getAsLong(),
                o.get("playing").getAsBoolean(),
                str(o, "artwork").isEmpty() ? null : str(o, "artwork"),
                System.nanoTime());
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key or a JSON null becomes an empty string.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private void send(String command) {
        if (workDir == null) return;
        try {
            // Replaces any earlier command that the helper has not read yet.
            Files.writeString(workDir.resolve("command.txt"), command, StandardCharsets.UTF_8);
        } catch (IOException e) {
            BeldaVikClient.LOGGER.warn("Spotify Island: couldn't send media command", e);
        }
    }

    @Override
    public void stop() {
        // Cleared first, so the loops leave once destroy ends the read; the process is only
        // destroyed if one was started.
        running = false;
        Process p = process;
        if (p != null) p.destroy();
    }

    @Override public void playPause() { send("playpause"); }
    @Override public void next() { send("next"); }
    @Override public void previous() { send("previous"); }
}

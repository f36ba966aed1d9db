package dev.beldavik.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Runs the small helper commands the polling sources use. */
final class ProcessUtil {
    private ProcessUtil() {}

    /**
     * The command's standard output without surrounding spaces and line breaks (a trailing field
     * separator such as U+001F stays, which {@link String#trim()} would drop), or null when it
     * can't start, exits non-zero or runs past {@code timeoutMs} (then it is killed).
     */
    static String run(List<String> command, long timeoutMs) {
        Process process;
        try {
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            return null;
        }
        // Read on another thread, so a chatty command can't block on a full pipe before the timeout.
        CompletableFuture<byte[]> out = CompletableFuture.supplyAsync(() -> readAll(process.getInputStream()));
        try {
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                return null;
            }
            return process.exitValue() == 0 ? new String(out.get(), StandardCharsets.UTF_8)
                    .replaceAll("^[ \\t\\r\\n]+|[ \\t\\r\\n]+$", "") : null;
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Starts a command without waiting for it. */
    static void runAsync(List<String> command) {
        try {
            new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException ignored) {
            // No player tool: the command is dropped, like a press with nothing playing.
        }
    }

    private static byte[] readAll(InputStream in) {
        try (in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}

/*
 * Polls the active MPRIS player by running playerctl with a format template. It splits the reply
 * into eight fields and maps them to a TrackInfo, or returns null when nothing usable is playing.
 * PollingSource calls poll on its timer, and the playback commands launch playerctl without
 * waiting for it.
 */
package dev.beldavik.media;

import java.util.List;

/** Linux via MPRIS, driven by the {@code playerctl} command-line tool. */
final class LinuxPlayerctlSource extends PollingSource {
    private static final String PLAYERS = "spotify,%any";
    // \u001f separates fields; status goes first so a stopped player can be skipped.
    private static final String FORMAT = String.join("\u001F",
            "{{status}}", "{{mpris:trackid}}", "{{title}}", "{{artist}}", "{{album}}",
            "{{mpris:length}}", "{{position}}", "{{mpris:artUrl}}");

    @Override
    protected TrackInfo poll() {
        long sampledAt = System.nanoTime();
        String out = ProcessUtil.run(List.of("playerctl", "-p", PLAYERS, "metadata", "--format", FORMAT), 2000);
        if (out == null || out.isEmpty()) return null;
        // The -1 limit keeps trailing empty fields, so a blank art URL still leaves eight entries.
        String[] f = out.split("\u001F", -1);
        // Too few fields, a stopped player or a blank title all mean nothing is playing.
        if (f.length < 8 || f[0].equals("Stopped") || f[2].isBlank()) return null;

        // A file URL is cut down to a plain path, which Artwork's decode reads from disk; any
        // other value passes through unchanged.
        String art = f[7].startsWith("file://") ? f[7].substring("file://".length()) : f[7];
        // When the player reports no track id, the title and artist joined by | serve as the id,
        // for example "Song|Band".
        String id = f[1].isBlank() ? f[2] + "|" + f[3] : f[1];
        return new TrackInfo(id, f[2], f[3], f[4],
                parseMicros(f[5]), parseMicros(f[6]),
                f[0].equals("Playing"), art.isBlank() ? null : art, sampledAt);
    }

    private static long parseMicros(String s) {
        try {
            // Divides by 1000, so 215000000 becomes 215000; unparsable or empty text gives 0.
            return Long.parseLong(s.trim()) / 1000;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override public void playPause() { ProcessUtil.runAsync(List.of("playerctl", "-p", PLAYERS, "play-pause")); }
    @Override public void next() { ProcessUtil.runAsync(List.of("playerctl", "-p", PLAYERS, "next")); }
    @Override public void previous() { ProcessUtil.runAsync(List.of("playerctl", "-p", PLAYERS, "previous")); }
}

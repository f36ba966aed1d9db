/*
 * Polls the Spotify app on macOS by running an AppleScript through osascript. The script returns
 * the state, id, title, artist, album, duration, position and artwork URL joined by the SEP
 * character, and poll splits them into a TrackInfo. The process list is scanned first, so
 * osascript only runs while the app is open. Each playback command is a one-line tell script
 * launched without waiting.
 */
package dev.beldavik.media;

import java.util.List;

/** macOS via AppleScript driven by {@code osascript}. Supports everything, including playback commands. */
final class MacSpotifySource extends PollingSource {
    private static final String SEP = "\u001F";

    private static final String SCRIPT = String.join("\n",
            "tell application \"Spotify\"",
            "  set playerState to player state as string",
            "  if playerState is \"stopped\" then return \"stopped\"",
            "  set t to current track",
            "  set sep to character id 31",
            "  return playerState & sep & (id of t) & sep & (name of t) & sep & (artist of t) & sep & (album of t)"
                    + " & sep & ((duration of t) as string) & sep & ((player position) as string) & sep & (artwork url of t)",
            "end tell");

    @Override
    protected TrackInfo poll() {
        // The process scan comes before the script because a tell block aimed at a closed app
        // would go through osascript for nothing.
        if (!isSpotifyRunning()) return null;
        long sampledAt = System.nanoTime();
        String out = ProcessUtil.run(List.of("osascript", "-e", SCRIPT), 3000);
        // A stopped player returns only the word stopped, with no separators, so it is caught
        // before splitting.
        if (out == null || out.equals("stopped")) return null;
        String[] f = out.split(SEP, -1);
        if (f.length < 8) return null;

        // The position is multiplied by 1000 and rounded, so 42.5 becomes 42500; the duration is
        // only truncated to a whole number.
        return new TrackInfo(f[1], f[2], f[3], f[4],
                parseLong(f[5]), Math.round(parseDouble(f[6]) * 1000.0),
                f[0].equals("playing"), f[7].isBlank() ? null : f[7], sampledAt);
    }

    private static boolean isSpotifyRunning() {
        // Matches the app by the end of its executable path; a process whose command can't be read
        // counts as no match.
        return ProcessHandle.allProcesses().anyMatch(p ->
                p.info().command().map(c -> c.endsWith("/Spotify.app/Contents/MacOS/Spotify")).orElse(false));
    }

    private static long parseLong(String s) {
        try {
            // A decimal comma becomes a dot, so 12,5 parses as 12.5 and truncates to 12;
            // unparsable text gives 0.
            return (long) Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void tell(String command) {
        ProcessUtil.runAsync(List.of("osascript", "-e", "tell application \"Spotify\" to " + command));
    }

    @Override public void playPause() { tell("playpause"); }
    @Override public void next() { tell("next track"); }
    @Override public void previous() { tell("previous track"); }
}

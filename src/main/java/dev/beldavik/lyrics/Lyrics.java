package dev.beldavik.lyrics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A synced lyrics document. Built from LRC text ([mm:ss.xx] line stamps, plus
 * optional <mm:ss.xx> word stamps — when those are present each word gets its
 * own start time, when they're not we pace the line ourselves).
 */
public final class Lyrics {
	/**
	 * Sorted by start time and unmodifiable; indexAt depends on this order.
	 */
	public final List<Line> lines;

	/**
	 * Times are in ms. words and wordStart are parallel arrays of equal length, and instrumental
	 * lines have empty text and arrays.
	 */
	public record Line(long start, long end, String text,
	                   String[] words, long[] wordStart,
	                   boolean instrumental) {}

	private Lyrics(List<Line> lines) { this.lines = lines; }

	/** A one-line card (the fallback notice). */
	public static Lyrics notice(String text) {
		String[] words = text.split(" ");
		// A single line starting and ending at 0, with every word starting at 0.
		return new Lyrics(List.of(new Line(0, 0, text, words, new long[words.length], false)));
	}

	/** Index of the line active at {@code t}, or -1 before the first line. */
	public int indexAt(long t) {
		// Binary search for the last line with start <= t. For starts 0, 4000, 9000 and t = 5000
		// it returns 1; among equal starts the later one wins.
		int lo = 0, hi = lines.size() - 1, found = -1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (lines.get(mid).start <= t) { found = mid; lo = mid + 1; }
			else hi = mid - 1;
		}
		return found;
	}

	private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)]");
	private static final Pattern WORD_TIME = Pattern.compile("<(\\d+):(\\d+(?:\\.\\d+)?)>");

	public static Lyrics parseLrc(String lrc, long durationMs) {
		if (lrc == null || lrc.isBlank()) return null;
		record Raw(long time, String body) {}
		List<Raw> raws = new ArrayList<>();
		for (String row : lrc.split("\\r?\\n")) {
			Matcher m = TIME.matcher(row);
			List<Long> times = new ArrayList<>();
			int end = 0;
			// Only stamps packed together at the start of the row count. A stamp appearing after
			// the text does not start a new time.
			while (m.find() && m.start() == end) {
				times.add(ms(m.group(1), m.group(2)));
				end = m.end();
			}
			if (times.isEmpty()) continue;
			String body = row.substring(end).trim();
			// a row can carry repeated chorus stamps: [00:10][00:30] lyrics
			for (long t : times) raws.add(new Raw(t, body));
		}
		if (raws.isEmpty()) return null;
		// The sort is stable, so rows with equal times keep their file order.
		raws.sort(java.util.Comparator.comparingLong(Raw::time));

		List<Line> lines = new ArrayList<>();
		for (int i = 0; i < raws.size(); i++) {
			Raw r = raws.get(i);
			// The last line runs to the track duration, or to 5 s after its start if that is
			// later. A duration of 0 therefore gives start + 5000.
			long next = i + 1 < raws.size() ? raws.get(i + 1).time : Math.max(r.time + 5000, durationMs);
			String plain = WORD_TIME.matcher(r.body).replaceAll("").replaceAll("\\s+", " ").trim();
			boolean instrumental = plain.isEmpty()
				|| plain.chars().allMatch(c -> c == '♪' || c == '♫' || c == ' ' || c == '…' || c == '.');
			if (instrumental) {
				// keep the card for a real interlude; drop the filler once the next line is close
				if (next - r.time >= 4000) lines.add(new Line(r.time, next, "", new String[0], new long[0], true));
				continue;
			}
			lines.add(withWords(r.time, next, r.body, plain));
		}
		// a long opening before the first vocal gets an instrumental card;
		// short openings just wait in silence
		if (!lines.isEmpty() && lines.get(0).start >= 4000) {
			lines.add(0, new Line(0, lines.get(0).start, "", new String[0], new long[0], true));
		}
		return lines.isEmpty() ? null : new Lyrics(List.copyOf(lines));
	}

	private static Line withWords(long start, long next, String body, String plain) {
		long end = next;
		List<String> words = new ArrayList<>();
		List<Long> starts = new ArrayList<>();
		Matcher m = WORD_TIME.matcher(body);
		if (m.find()) {
			// true word-level stamps
			String[] parts = body.split("(?=<\\d+:\\d+(?:\\.\\d+)?>)");
			for (String part : parts) {
				Matcher pm = WORD_TIME.matcher(part);
				// Text before the first word stamp takes the line's start time.
				long t = pm.find() ? ms(pm.group(1), pm.group(2)) : start;
				for (String w : WORD_TIME.matcher(part).replaceAll("").trim().split("\\s+")) {
					if (w.isEmpty()) continue;
					words.add(w);
					starts.add(t);
				}
			}
		}
		if (words.isEmpty()) {
			// no word stamps: spread the words across the line by length, taking
			// about 0.42s per word (at least 1.2s) but never running past the
			// next line; the line ends when the last word is done
			String[] split = plain.split(" ");
			// For 5 words this is 5*420+600 = 2700 ms, cut to 2000 if the next line starts 2 s
			// later. A single word gives 1020, raised to 1200.
			long singing = Math.min(next - start, Math.max(1200, split.length * 420L + 600));
			int total = 0;
			for (String w : split) total += w.length() + 1;
			long t = start;
			for (String w : split) {
				words.add(w);
				starts.add(t);
				// Each word's share is its character count plus one for the space. In "hi there"
				// (total 9, singing 1440), "hi" gets 3/9, which is 480 ms.
				t += singing * (w.length() + 1) / Math.max(1, total);
			}
			end = Math.min(next, start + singing);
		}
		long[] ws = new long[starts.size()];
		for (int i = 0; i < ws.length; i++) ws[i] = starts.get(i);
		return new Line(start, end, plain, words.toArray(String[]::new), ws, false);
	}

	private static long ms(String min, String sec) {
		// "01" and "23.45" give 60000 + 23450 = 83450 ms.
		return Long.parseLong(min) * 60000 + Math.round(Double.parseDouble(sec) * 1000);
	}
}

package dev.beldavik.lyrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.beldavik.BeldaVikClient;
import dev.beldavik.media.TrackInfo;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Fetches synced lyrics for the track on air, off the render thread, from the
 * LRCLIB database. Results are cached to disk, including "no lyrics", which is
 * rechecked after 3 days at most.
 */
public final class LyricsService {
	// sent as the User-Agent on every request
	private static final String USER_AGENT = "Spotify Island (https://spotify-island.example)";
	/**
	 * Each track caches to <sha1 of key>.lrc in this folder.
	 */
	private static final Path CACHE = FabricLoader.getInstance().getGameDir()
		.resolve("beldavik").resolve("lyrics");
	// an empty cache file (a known miss) is trusted for this long before asking again
	private static final long RETRY_MISSING_MS = 72L * 3600_000L;

	/** Where we are with a track. {@code NONE} = no track, or looked and found
	 *  nothing; {@code READY} = lyrics available; {@code LOADING} = not known
	 *  yet, so "this song has no lyrics" can't be said. */
	public enum Status { LOADING, NONE, READY }

	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build();
	/**
	 * Access-ordered map that drops the least recently used entry past 40. A null value records a
	 * known miss, so containsKey tells a miss apart from not yet looked up. Background completions
	 * write to it, so all access locks on the map.
	 */
	private final Map<String, Lyrics> memory = new LinkedHashMap<>(32, 0.75f, true) {
		@Override protected boolean removeEldestEntry(Map.Entry<String, Lyrics> e) { return size() > 40; }
	};
	// set on the main thread: what we're waiting on (a lookup's completion reads it too), and
	// the current answer for it
	private volatile String loadingKey, currentKey;
	private Lyrics current;
	// fetch failures back off exponentially instead of retrying right away; a lookup's completion
	// sets them for the track still waited on
	private volatile long retryAt;
	private volatile int failures;
	private volatile boolean busy;

	public Status status(TrackInfo track) {
		if (track == null) return Status.NONE;
		String key = key(track);
		synchronized (memory) {
			return memory.containsKey(key)
				? (memory.get(key) == null ? Status.NONE : Status.READY) : Status.LOADING;
		}
	}

	/** Lyrics for the track on air, or null while loading / when none exist. Main-thread. */
	public Lyrics forTrack(TrackInfo track) {
		if (track == null || track.title() == null || track.title().isBlank()) return null;
		String key = key(track);
		// Returns the cached answer without locking on repeated calls for the same track.
		if (key.equals(currentKey)) return current;
		synchronized (memory) {
			if (memory.containsKey(key)) { currentKey = key; return current = memory.get(key); }
		}
		// a new track: the failure streak belongs to the old one
		if (!key.equals(loadingKey)) { loadingKey = key; failures = 0; retryAt = 0; }
		// busy allows only one lookup at a time for any track. A late completion for an older
		// track still stores under its own key.
		if (!busy && System.currentTimeMillis() >= retryAt) {
			busy = true;
			CompletableFuture.supplyAsync(() -> load(track, key))
				.whenComplete((lyrics, error) -> {
					if (error != null) {
						// no-lyrics is returned as null; anything thrown here is a lookup failure worth retrying
						if (key.equals(loadingKey)) {
							failures++;
							retryAt = System.currentTimeMillis()
								+ Math.min(300_000L, 5_000L * (long) Math.pow(3, failures - 1));
						}
						busy = false;
						BeldaVikClient.LOGGER.warn(
							"Spotify Island: couldn't look up lyrics for {} - {} (try {}): {}",
							track.artist(), track.title(), failures, rootMessage(error));
						return;
					}
					busy = false;
					BeldaVikClient.LOGGER.info("Spotify Island: {} for {} - {}",
						lyrics == null ? "no synced lyrics" : lyrics.lines.size() + " lyric lines",
						track.artist(), track.title());
					synchronized (memory) { memory.put(key, lyrics); }
				});
		}
		// Null while a lookup is pending or backing off.
		return null;
	}

	private static String rootMessage(Throwable t) {
		while (t.getCause() != null) t = t.getCause();
		return t.toString();
	}

	// ── background ─────────────────────────────────────────────────────────

	private Lyrics load(TrackInfo track, String key) {
		Path file = CACHE.resolve(sha1(key) + ".lrc");
		try {
			if (Files.exists(file)) {
				String cached = Files.readString(file);
				// A non-empty file is used whatever its age. If it fails to parse, the result is
				// null.
				if (!cached.isEmpty()) return Lyrics.parseLrc(cached, track.durationMs());
				// an empty file means "asked before, nothing"; honour the retry window
				if (System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis() < RETRY_MISSING_MS) return null;
			}
		} catch (Exception ignored) {}

		String lrc = fetch(track);
		// only confirmed misses cache as "no lyrics" — a fetch that throws
		// propagates from here, nothing is written, and `forTrack` backs off.
		try {
			Files.createDirectories(CACHE);
			// Write errors are ignored; the fetched result is still returned.
			Files.writeString(file, lrc == null ? "" : lrc);
		} catch (Exception ignored) {}
		return Lyrics.parseLrc(lrc, track.durationMs());
	}

	/** Try exact lookup first, then search (the synced hit closest to our
	 *  duration, accepted only within 4s). */
	private String fetch(TrackInfo track) {
		String title = track.title();
		String artist = firstArtist(track.artist());
		// Rounded, so 215600 ms becomes 216. At 0 the exact lookup is skipped.
		long seconds = Math.round(track.durationMs() / 1000.0);
		try {
			// exact: a failure here just means no shortcut — the search below
			// is what decides, and it throws on its own.
			if (seconds > 0) {
				String q = "track_name=" + enc(title) + "&artist_name=" + enc(artist)
					+ "&duration=" + seconds
					+ (track.album() == null || track.album().isBlank() ? "" : "&album_name=" + enc(track.album()));
				JsonElement got;
				try { got = get("/api/get?" + q); } catch (Exception e) { got = null; }
				if (got != null && got.isJsonObject()) {
					String synced = synced(got.getAsJsonObject());
					if (synced != null) return synced;
				}
			}
			// fuzzy: try the title as reported, then with edition/feature noise stripped
			for (String t : List.of(title, clean(title))) {
				JsonElement found = get("/api/search?track_name=" + enc(t) + "&artist_name=" + enc(artist));
				if (found == null || !found.isJsonArray()) continue;
				String best = null; double bestDiff = Double.MAX_VALUE;
				for (JsonElement e : found.getAsJsonArray()) {
					JsonObject o = e.getAsJsonObject();
					String synced = synced(o);
					if (synced == null) continue;
					// With no usable duration the diff is 0, so the first synced hit wins, because
					// ties need a strictly smaller diff.
					double diff = seconds <= 0 || !o.has("duration") || o.get("duration").isJsonNull()
						? 0 : Math.abs(o.get("duration").getAsDouble() - seconds);
					if (diff < bestDiff) { bestDiff = diff; best = synced; }
				}
				if (best != null && bestDiff <= 4) return best;
				// stop once the stripped title has been tried (or equals the original)
				if (t.equals(clean(title))) return null;
			}
			return null;
		} catch (Exception e) {
			// a failed lookup must not look like a confirmed miss — propagate so
			// `forTrack` retries with backoff and `load` does not write a cache file
			throw new RuntimeException(e);
		}
	}

	private JsonElement get(String path) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create("https://lrclib.net" + path))
			.timeout(Duration.ofSeconds(10))
			.header("User-Agent", USER_AGENT)
			.GET().build();
		HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
		// A 404 means no match. Any other non-200 status throws and counts as a failure.
		if (res.statusCode() == 404) return null;
		if (res.statusCode() != 200) throw new IllegalStateException("lrclib " + res.statusCode());
		return JsonParser.parseString(res.body());
	}

	private static String synced(JsonObject o) {
		JsonElement s = o.get("syncedLyrics");
		return s == null || s.isJsonNull() || s.getAsString().isBlank() ? null : s.getAsString();
	}

	// ── normalization ──────────────────────────────────────────────────────

	private static String key(TrackInfo t) {
		// bucket durations to 2s so small duration differences share a cache entry
		return (t.artist() + "\n" + t.title() + "\n" + (t.durationMs() / 2000)).toLowerCase(Locale.ROOT);
	}

	private static String firstArtist(String artist) {
		if (artist == null) return "";
		int comma = artist.indexOf(", ");
		// "A, B" becomes "A". A comma at index 0 is not treated as a separator.
		return comma > 0 ? artist.substring(0, comma) : artist;
	}

	/** "Song - 2011 Remaster" → "Song", "Song (feat. X)" → "Song" */
	static String clean(String title) {
		return title
			.replaceAll("\\s+-\\s+.*$", "")
			.replaceAll("\\s*[(\\[](feat|ft|with|from)\\.?\\s[^)\\]]*[)\\]]", "")
			.trim();
	}

	private static String sha1(String s) {
		try {
			return HexFormat.of().formatHex(
				MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			return Integer.toHexString(s.hashCode()); // SHA-1 is guaranteed to exist
		}
	}

	private static String enc(String s) {
		// Null is encoded as an empty parameter.
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}
}

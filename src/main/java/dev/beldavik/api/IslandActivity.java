package dev.beldavik.api;

/**
 * Short-lived activity shown on the island — for actions that aren't about
 * music (deployed ✓, push failed ✗, building…3/5). Other mods call this simply:
 *
 *   IslandActivity.show("success", "Deployed", "build 42");
 *
 * {@code kind} is one of: text/success/error/progress. Anything but progress
 * auto-dismisses after a few seconds; progress sticks until {@link #clear()} or
 * 15s. Guard calls with {@code FabricLoader.isModLoaded("beldavik")} when
 * the mod may be absent.
 */
public final class IslandActivity {
	public record Activity(String kind, String title, String detail, long startNanos) {
		public boolean progress() { return "progress".equals(kind); }
		public boolean success() { return "success".equals(kind); }
	}

	/**
	 * Volatile so that show and clear from any thread are seen by the render thread. Each show
	 * replaces the previous activity.
	 */
	private static volatile Activity current;
	private static final long RESULT_NANOS = 2_600_000_000L;    // non-progress auto-dismiss
	private static final long PROGRESS_NANOS = 15_000_000_000L; // stale-cleared if never replaced

	private IslandActivity() {}

	/** Show an activity. kind: text | success | error | progress. */
	public static void show(String kind, String title, String detail) {
		// A null kind becomes "success", and a null title or detail becomes "". Any kind other
		// than "progress" expires on the result timer.
		current = new Activity(kind == null ? "success" : kind,
			title == null ? "" : title, detail == null ? "" : detail, System.nanoTime());
	}

	/** Dismiss now (e.g. when a long task finishes). */
	public static void clear() { current = null; }

	/** The activity to render, or null once it has expired. Self-cleaning. */
	public static Activity active() {
		Activity a = current;
		if (a == null) return null;
		long age = System.nanoTime() - a.startNanos();
		// Results vanish after 2.6 s and progress after 15 s. Expiry is checked only when active()
		// is called.
		if (age > (a.progress() ? PROGRESS_NANOS : RESULT_NANOS)) {
			current = null;
			return null;
		}
		return a;
	}
}

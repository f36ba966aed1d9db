// Stand-in for the optional Frameback mod's export clock. While the host turns exporting on, time
// advances one 60 fps frame per rendered frame instead of with the wall clock.
package dev.frameback.api;

public final class ExportClock {
    private static volatile boolean exporting;
    private static volatile long nanos = System.nanoTime();

    private ExportClock() {
    }

    public static long nanoTime() {
        return exporting ? nanos : System.nanoTime();
    }

    public static boolean exporting() {
        return exporting;
    }

    /** Host control: starts or stops an export. */
    public static void setExporting(boolean on) {
        nanos = System.nanoTime();
        exporting = on;
    }

    /** Host control: one exported frame has been rendered. */
    public static void frame() {
        nanos += 1_000_000_000L / 60;
    }
}

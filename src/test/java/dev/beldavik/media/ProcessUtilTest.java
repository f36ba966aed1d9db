/*
 * Checks ProcessUtil.run with real commands: output comes back trimmed, while a non-zero exit, a
 * missing program and a timeout each give null. A timed-out process is not waited on to its end.
 */
package dev.beldavik.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProcessUtilTest {
    @Test
    void outputIsTrimmedAndEveryFailureIsNull() {
        assertEquals("Artist\tTitle", ProcessUtil.run(List.of("printf", "  Artist\\tTitle \\n"), 2000));
        // an empty last field (no art URL) keeps its separator, so split(SEP, -1) still counts it
        assertEquals("Title\u001F", ProcessUtil.run(List.of("printf", "Title\\037\\n"), 2000));
        assertNull(ProcessUtil.run(List.of("sh", "-c", "echo partial; exit 1"), 2000));
        assertNull(ProcessUtil.run(List.of("no-such-player-tool"), 2000));
        long start = System.nanoTime();
        // This pits a 300 ms limit against a 10 s sleep, and returning within 3 s shows that run
        // stopped waiting.
        assertNull(ProcessUtil.run(List.of("sleep", "10"), 300));
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
    }
}

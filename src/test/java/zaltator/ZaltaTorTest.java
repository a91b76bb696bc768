/*
 * Tests two ZaltaTor helpers: options, which takes the arguments matching option patterns out of a
 * list and returns their matches, and basePath, which drops a file name's extension.
 */
package zaltator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

class ZaltaTorTest {
    @Test
    void optionsRemovesTheMatchedArgsAndKeepsTheRest() {
        // The list must be mutable, since options removes the matched arguments from it in place.
        List<String> args = new ArrayList<>(List.of(
                "-Quiet", "prog.ir", "--DEBUG", "-mem=12", "-debugx", "debug", "5"));
        // Options match whole arguments with one or two dashes, ignoring case; -debugx and a bare
        // debug stay in the list, and the map is keyed by the pattern text, whose groups can then
        // be read.
        Map<String, Matcher> options = ZaltaTor.options(args, "quiet", "debug", "mem=([0-9]+)");
        assertEquals(Set.of("quiet", "debug", "mem=([0-9]+)"), options.keySet());
        assertEquals("12", options.get("mem=([0-9]+)").group(1));
        assertEquals(List.of("prog.ir", "-debugx", "debug", "5"), args);
    }

    @Test
    void basePathStripsTheExtension() {
        // Paths.get builds the expected text with the platform's separator.
        assertEquals(Paths.get("dir", "prog").toString(),
                ZaltaTor.basePath(Paths.get("dir", "prog.ir").toString()));
        assertEquals("prog", ZaltaTor.basePath("prog.ir"));
    }
}

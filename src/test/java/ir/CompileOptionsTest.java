/*
 * Runs ir.Compile on a prog.ir written to the test's folder and checks its captured output and the
 * files it leaves. The tests cover where -quiet and a second file argument send the output, the
 * Error for a jump to an unknown label, and the warnings on standard error for code that falls
 * into a PROLOGUE or for unbalanced PROLOGUE/EPILOGUE pairs.
 */
package ir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ir.Compile's options, and the warnings and errors that the CFG and the labels give. */
class CompileOptionsTest {
    @TempDir
    Path dir;

    /**
     * Fixes the folder; the result holds standard output at index 0 and standard error at index 1.
     */
    private String[] compile(String ir, String... args) throws Exception {
        return Programs.compile(dir, ir, args);
    }

    @Test
    void quietWritesOnlyTheTacFile() throws Exception {
        // With -quiet nothing is printed and only the binary prog.tac is written, not the
        // prog.tacass listing.
        String[] printed = compile("EXP(CONST 1)\n", "-quiet");
        assertEquals("", printed[0]);
        assertTrue(Files.exists(dir.resolve("prog.tac")));
        assertFalse(Files.exists(dir.resolve("prog.tacass")));
    }

    @Test
    void secondFileArgumentReplacesTheTacPath() throws Exception {
        // A second argument after the input file sets where the binary goes, while the .tacass
        // listing is still named after the input, as prog.tacass.
        Path out = dir.resolve("other.bin");
        compile("EXP(CONST 1)\n", out.toString());
        assertTrue(Files.exists(out));
        assertTrue(Files.exists(dir.resolve("prog.tacass")));
        assertFalse(Files.exists(dir.resolve("prog.tac")));
    }

    @Test
    void jumpToAnUndefinedLabelIsNamed() {
        // The failure is a java.lang.Error rather than an Exception, and its message names the
        // label.
        Error e = assertThrows(Error.class, () -> compile("JUMP(NAME nowhere)\n"));
        assertEquals("Cannot resolve label: nowhere", e.getMessage());
    }

    @Test
    void fallingThroughIntoAPrologueIsWarnedWithItsLabel() throws Exception {
        // Nothing jumps over LABEL f, so running from the top reaches PROLOGUE(0,0); the warning
        // names the label just before it.
        String err = compile("""
                MOVE(TEMP x, CONST 1)
                LABEL f
                PROLOGUE(0,0)
                EPILOGUE(0,0)
                """, "-quiet")[1];
        // Lines are joined with System.lineSeparator so the expected text matches on any platform.
        assertEquals("Warning: execution may fall through to a method definition."
                + System.lineSeparator() + "    Check the IR code before label f"
                + System.lineSeparator(), err);
    }

    @Test
    void mismatchedAndNestedProloguesAreWarned() throws Exception {
        String warning = "Warning: IR code contains mismatched or nested PROLOGUE/EPILOGUE."
                + System.lineSeparator();
        // JUMP(NAME _END) keeps the main code from falling into f, so only the PROLOGUE/EPILOGUE
        // pairing decides the warning: EPILOGUE(1,1) against PROLOGUE(1,0) is a mismatch.
        String body = "JUMP(NAME _END)\nLABEL f\nPROLOGUE(1,0)\n";
        assertEquals(warning, compile(body + "EPILOGUE(1,1)\n", "-quiet")[1]);
        // The nested PROLOGUE is also reached by falling through, which is warned first.
        assertTrue(compile(body + "PROLOGUE(1,0)\nEPILOGUE(1,0)\n", "-quiet")[1].endsWith(warning));
        // A matching EPILOGUE(1,0) leaves standard error empty.
        assertEquals("", compile(body + "EPILOGUE(1,0)\n", "-quiet")[1]);
    }
}

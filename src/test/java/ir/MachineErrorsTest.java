/*
 * Compiles one-line IR programs and runs them under tac.Exec, checking the message of each
 * run-time failure. The helper failure expects an IllegalStateException from the run; the test for
 * a memory too small for the code expects an IllegalArgumentException instead, so it calls
 * compileAndRun directly.
 */
package ir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Machine's run-time errors, as tac.Exec meets them. */
class MachineErrorsTest {
    @TempDir
    Path dir;

    private String failure(String ir, String... args) {
        return assertThrows(IllegalStateException.class,
                () -> Programs.compileAndRun(dir, ir, args)).getMessage();
    }

    @Test
    void divisionByZeroStops() {
        // The divisor is the argument 0 read at MEM(FP - 1), so the zero is only known when the
        // program runs.
        assertEquals("Division by zero!", failure(
                "EXP(CALL(NAME _printint, BINOP(CONST 1, DIV, MEM(BINOP(TEMP FP, SUB, CONST 1)))))\n",
                "0"));
    }

    @Test
    void nullPointerIsCheckedUnlessNoMemCheck() throws Exception {
        String ir = "EXP(CALL(NAME _printint, MEM(CONST 0)))\n";
        // Reading address 0 fails by default; with -noMemCheck the same read returns a word of the
        // code.
        assertEquals("Null pointer.", failure(ir));
        // Unchecked, word 0 is the first word of the code.
        String printed = Programs.compileAndRun(dir, ir, "-noMemCheck");
        byte[] tac = Files.readAllBytes(dir.resolve("prog.tac"));
        // The expected value is the int read big-endian from byte offset 5 of prog.tac, where the
        // code's first word begins in the file.
        assertEquals(String.valueOf(ByteBuffer.wrap(tac).getInt(5)), printed);
    }

    @Test
    void accessBetweenHeapAndStackIsIllegal() {
        String message = failure("EXP(CALL(NAME _printint, MEM(CONST 1000)))\n");
        // Only the text before the first colon is compared, so any detail after it may change
        // without breaking the test.
        assertEquals("Illegal memory access at address 1000", message.split(":")[0]);
    }

    @Test
    void memoryTooSmallForTheCodeIsRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Programs.compileAndRun(dir, "EXP(CALL(NAME _printint, CONST 7))\n", "-mem=10"));
        assertEquals("Code is too big to fit in memory!", e.getMessage());
    }

    @Test
    void heapRunningIntoTheStackStops() {
        String message = failure("MOVE(TEMP p, CALL(NAME _malloc, CONST 70000))\n");
        // A request for 70000 words runs the heap into the stack; only the first 20 characters of
        // the message are fixed.
        assertEquals("Out of memory: Heap(", message.substring(0, 20));
    }
}

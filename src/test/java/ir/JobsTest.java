/*
 * Runs each program's main the way a user starts it on the command line: ir.Compile then tac.Exec
 * on its binary, ir.PrettyPrint and ir.TreePrint. Every input file is written to the test's
 * temporary folder, and the tests check the captured output and the files written beside the
 * input. The last test feeds each IR-reading main a malformed file and expects a ParseException.
 */
package ir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ir.norbevik.ParseException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tac.Exec;

/** One test for each program, as the README starts it. */
class JobsTest {
    @TempDir
    Path dir;

    @Test
    void compileThenExecRunsTheProgram() throws Exception {
        // The strings block defines msg; the main code prints it, then prints twice of its first
        // argument, and twice returns the argument at FP + 2 added to itself.
        Path source = Programs.write(dir, "twice.ir", """
                strings { msg: "twice: " }
                EXP(CALL(NAME _printstr, NAME msg))
                EXP(CALL(NAME _printint, CALL(NAME twice, MEM(BINOP(TEMP FP, SUB, CONST 1)))))
                JUMP(NAME _END)
                LABEL twice
                PROLOGUE(1,0)
                MOVE(TEMP RV, BINOP(MEM(BINOP(TEMP FP, ADD, CONST 2)), ADD, MEM(BINOP(TEMP FP, ADD, CONST 2))))
                EPILOGUE(1,0)
                """);
        // Without -quiet, Compile reports the path of the .tac file on standard output, and both
        // twice.tac and twice.tacass take the input's base name.
        String reported = Programs.capture(() -> Compile.main(new String[] { source.toString() }))[0];
        assertTrue(reported.contains("Writing TAC code to " + dir.resolve("twice.tac")));
        assertTrue(Files.exists(dir.resolve("twice.tacass")));

        // The argument 21 is read at MEM(FP - 1), so twice gives 42; the program prints no
        // newline, so the output is exactly the text.
        String printed = Programs.capture(
                () -> Exec.main(new String[] { dir.resolve("twice.tac").toString(), "21" }))[0];
        assertEquals("twice: 42", printed);
    }

    @Test
    void prettyPrintOutputParsesBackToTheSameText() throws Exception {
        // The input uses every statement and expression form once or more, including NOOP, a
        // negative CONST, MEM of a NAME, CALL with no arguments and with two, and a temp name with
        // a dot.
        Path source = Programs.write(dir, "all.ir", """
                strings { s: "a b" }
                SEQ(MOVE(TEMP x, ESEQ(NOOP, BINOP(CONST -1, ADD, TEMP x))), MOVE(MEM(TEMP x), MEM(NAME s)))
                LABEL l
                JUMP(NAME l)
                CJUMP(TEMP x, LE, CONST 2, l, m)
                EXP(CALL(NAME f))
                EXP(CALL(NAME f, CONST 1, TEMP tmp.y))
                PROLOGUE(1,2)
                EPILOGUE(1,2)
                """);
        String first = Programs.capture(() -> PrettyPrint.main(new String[] { source.toString() }))[0];
        // PrettyPrint opens its output with a line of '=' characters before the program.
        assertTrue(first.startsWith("=========================="));
        assertTrue(first.contains("CJUMP(TEMP x, LE, CONST 2, l, m)"));

        // Everything after the first newline drops that header line, so the second run parses only
        // the printed program.
        Path again = Programs.write(dir, "again.ir", first.substring(first.indexOf('\n') + 1));
        String second = Programs.capture(() -> PrettyPrint.main(new String[] { again.toString() }))[0];
        // The second output, header included, equals the first, so printing the parsed text
        // reproduces it unchanged.
        assertEquals(first, second);
    }

    @Test
    void treePrintWritesThePageBesideTheInput() throws Exception {
        Path source = Programs.write(dir, "move.ir", "MOVE(TEMP x, CONST 1)\n");
        String printed = Programs.capture(() -> TreePrint.main(new String[] { source.toString() }))[0];
        // TreePrint writes its page next to the input, with .html in place of .ir, and prints that
        // path.
        Path page = dir.resolve("move.html");
        assertEquals("Result output to file " + page + System.lineSeparator(), printed);

        String html = Files.readString(page);
        assertTrue(html.startsWith("<!DOCTYPE html>"));
        // Each node is written with its name as text and its operands as children, in order.
        assertTrue(html.contains("text: { name: \"MOVE\" }, children: [{ text: { name: \"TEMP x\" } },"
                + "{ text: { name: \"CONST 1\" } }]"));
        assertTrue(html.contains("</script>"));
    }

    @Test
    void malformedInputStopsEachIrProgramWithParseException() throws Exception {
        String file = Programs.write(dir, "bad.ir", "MOVE(TEMP x, CONST 1)\nJUMP(NAME l, )\n").toString();
        String[] args = { file };
        // Compile runs inside capture so its output stays off the console; the ParseException
        // still reaches assertThrows, since capture restores the streams in a finally block and
        // rethrows.
        ParseException e = assertThrows(ParseException.class,
                () -> Programs.capture(() -> Compile.main(args)));
        assertTrue(e.getMessage().contains("line 2"), e.getMessage());
        assertThrows(ParseException.class, () -> PrettyPrint.main(args));
        assertThrows(ParseException.class, () -> TreePrint.main(args));
    }
}

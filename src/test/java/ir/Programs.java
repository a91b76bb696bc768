package ir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import tac.Exec;

/**
 * Runs the programs' mains on files written to a test's folder, with standard output and error
 * captured.
 */
public final class Programs {
    private Programs() { }

    public interface Body {
        void run() throws Exception;
    }

    /** Runs body and returns what it printed: {stdout, stderr}. */
    public static String[] capture(Body body) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            body.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] { outBytes.toString(), errBytes.toString() };
    }

    public static Path write(Path dir, String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    /** Writes ir to dir/prog.ir and runs ir.Compile on it, args after the file: {stdout, stderr}. */
    public static String[] compile(Path dir, String ir, String... args) throws Exception {
        String[] compileArgs = prepend(write(dir, "prog.ir", ir).toString(), args);
        return capture(() -> Compile.main(compileArgs));
    }

    /**
     * Compiles ir with -quiet, runs prog.tac under tac.Exec with args (ints and options) and
     * returns what the program printed.
     */
    public static String compileAndRun(Path dir, String ir, String... args) throws Exception {
        compile(dir, ir, "-quiet");
        String[] execArgs = prepend(dir.resolve("prog.tac").toString(), args);
        return capture(() -> Exec.main(execArgs))[0];
    }

    private static String[] prepend(String first, String[] rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
}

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

    /**
     * Writes ir to dir/prog.ir, compiles it with -quiet, runs prog.tac under tac.Exec with args
     * (ints and options) and returns what the program printed.
     */
    public static String compileAndRun(Path dir, String ir, String... args) throws Exception {
        Path source = write(dir, "prog.ir", ir);
        Compile.main(new String[] { "-quiet", source.toString() });
        String[] execArgs = new String[args.length + 1];
        execArgs[0] = dir.resolve("prog.tac").toString();
        System.arraycopy(args, 0, execArgs, 1, args.length);
        return capture(() -> Exec.main(execArgs))[0];
    }
}

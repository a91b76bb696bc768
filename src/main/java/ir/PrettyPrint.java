/*
 * Command-line entry point that parses the IR file named by the first argument and prints it in
 * readable form to standard output. A separator line comes before the program text.
 */
package ir;

import ir.jalnerex.IRProgram;
import ir.jalnerex.util.IRPrettyPrinter;
import ir.norbevik.IRParser;
import ir.norbevik.ParseException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PrettyPrint {
    private PrettyPrint() {}
    
    public static void main(String[] args) throws ParseException, IOException {
        // The input stream is closed by try-with-resources even when parsing throws a
        // ParseException.
        try (InputStream fis = new FileInputStream(args[0])) {
            IRParser parser = new IRParser(fis);
            IRProgram prog = parser.nt_IRProgram();
            System.out.println("==========================");
            IRPrettyPrinter.prettyPrint(System.out, prog);
        }
    }
}

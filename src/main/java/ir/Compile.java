package ir;

import zaltator.ZaltaTor;

import ir.jalnerex.IRProgram;
import ir.norbevik.IRParser;
import ir.norbevik.ParseException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import tac.machine.Assembler;

public class Compile {
    // Whether to suppress output and status messages
    private static boolean quiet = false;
    
    private Compile() { }
    
    /**
     * Read the .ir file named by the first argument, and write the compiled tac code to a
     * .tac file (or the file named by the second argument), plus a textual tac assembler
     * file unless quiet.
     * @throws IOException Some problem with reading or writing files
     * @throws ParseException There was a problem parsing program source
     */
    public static void main(String[] args) throws ParseException, IOException {
        // Copied into an ArrayList because options() removes the args it finds, and the fixed-size
        // list from Arrays.asList would reject that.
        List<String> argList = new ArrayList<>(Arrays.asList(args));
        Map<String, Matcher> options = ZaltaTor.options(argList, "quiet", "debug");
        quiet = options.keySet().contains("quiet");
        
        ZaltaTor.debug = options.keySet().contains("debug");
        // With the options removed, the first remaining arg is the source. If there is none,
        // get(0) throws IndexOutOfBoundsException.
        String sourceFileName = argList.get(0);
        String basePath = ZaltaTor.basePath(sourceFileName);
        String assemblerFileName = basePath + ".tacass";
        String tacFileName = basePath + ".tac";
        // A second remaining arg replaces the derived .tac path. Any further args are ignored.
        if (argList.size() > 1) {
            tacFileName = argList.get(1);
        }
        try (InputStream fis = new FileInputStream(sourceFileName)) {
            IRParser parser = new IRParser(fis);
            reportln("Parsing IR code...");
            IRProgram prog = parser.nt_IRProgram();
            reportln("Compiling...");
            Assembler ass = ir.pelvedor.Compiler.compile(prog);
            if (!quiet) {
                reportln("Writing assembler to " + assemblerFileName + "...");
                ass.output(assemblerFileName);
            }
            // No newline, so " done." ends the same line.
            report("Writing TAC code to " + tacFileName + "...");
            // Output a binary signature, specifying the type of file and its length
            try (FileOutputStream os = new FileOutputStream(tacFileName)) {
                // The 5-byte header is a 1-byte marker followed by the code length as a 4-byte
                // big-endian int, ByteBuffer's default order.
                byte[] sig = new byte[1 + 4];
                
                ByteBuffer sigBuf = ByteBuffer.wrap(sig);
                sigBuf.put(Assembler.MAGIC_NUMBER); // Signifies that this is a tac code file
                sigBuf.putInt(ass.getCodeByteCount()); // How many bytes of code
                // flip so the channel writes from index 0 up to the 5 bytes just put.
                sigBuf.flip();
                os.getChannel().write(sigBuf);
                
                // Write encoded instructions
                ByteBuffer codeBuf = ass.encode();
                // flip makes the write send from 0 up to the buffer's position as returned by
                // encode.
                codeBuf.flip();
                os.getChannel().write(codeBuf);
            }
            reportln(" done.");
        }
    }
    
    private static void report(String msg) {
        if (!quiet) {
            System.out.print(msg);
            System.out.flush();
        }
    }
    
    private static void reportln(String msg) {
        report(msg + "\n");
    }   
}

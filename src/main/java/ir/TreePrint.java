/*
 * Parses the IR file named by the first argument and writes its tree as an HTML page next to the
 * input, then reports where the page went.
 */
package ir;

import zaltator.ZaltaTor;

import ir.jalnerex.util.IRTreePrinter;
import ir.norbevik.IRParser;
import ir.norbevik.ParseException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TreePrint {
    private TreePrint() {}
  
    public static void main(String[] args) throws ParseException, IOException {
        String inFile = args[0];
        // basePath cuts the file name at its first dot and keeps the directory, so dir/a.b.ir
        // gives dir/a.html.
        String outFile = ZaltaTor.basePath(inFile) + ".html";
        try (InputStream fis = new FileInputStream(inFile)) {
            IRParser parser = new IRParser(fis);
            IRTreePrinter.treePrint(parser.IRast(), outFile);
            System.out.println("Result output to file " + outFile);
        }
    }
}

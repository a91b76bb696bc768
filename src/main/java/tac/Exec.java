package tac;

import zaltator.ZaltaTor;

import ir.norbevik.ParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import tac.machine.Machine;

/**
 * Specifies a program representing the virtual machine run loop.
 */
public class Exec {
  
  private Exec() { }
  
  /**
   * The optional command line argument specifying the size of the machine.
   */
  private static final String MEMSIZE_P = "mem=([0-9]+)";
  
  /**
   * Specifies the option causing VM to run in debug mode.
   */
  private static final String DEBUG_P = "debug";
  
  /**
   * Specifies the optional flag indicating that the default memory checking 
   * is not performed on memory loads/stores.
   */
  private static final String NOMEMCHK_P = "noMemCheck";


  /**
   * Main method reads a .tac file - specified at the command line - 
   * and runs it on the virtual machine. The program will exit after normal 
   * termination, or due to an unhandled error.
   * 
   * @param args The command line arguments for the file to be executed, 
   * optionally prefixed by a VM size and debug flag.
   * @throws ParseException If TACish code could not be disassembled.
   * @throws IOException If .tac input file could not be read.
   */
  public static void main(String[] args) throws ParseException, IOException {
    
    // Copied into an ArrayList because the list from Arrays.asList alone is fixed-size.
    final List<String> argList = new ArrayList<>(Arrays.asList(args));
    final Map<String, Matcher> options = ZaltaTor.options(
        argList, DEBUG_P, NOMEMCHK_P, MEMSIZE_P);
    
    // The first remaining argument is read as the .tac file; with none left, get(0) throws.
    final byte[] code = Files.readAllBytes(Paths.get(argList.get(0)));
    
    final Machine machine;
    if (options.keySet().contains(MEMSIZE_P)) {
      // group(1) is the digit run from MEMSIZE_P; a value too large for int throws
      // NumberFormatException.
      final int memSize = Integer.parseInt(options.get(MEMSIZE_P).group(1));
      machine = new Machine(memSize, 
          options.keySet().contains(DEBUG_P),
          options.keySet().contains(NOMEMCHK_P));

    }
    else {
      machine = new Machine(options.keySet().contains(DEBUG_P), 
          options.keySet().contains(NOMEMCHK_P));
    } 

    machine.load(code);
    
    final int argCount = argList.size();
    
    // Arguments after the file are pushed in order as ints; any non-integer aborts the run.
    for (int i = 1; i < argCount; ++i) {
      machine.pushParameter(Integer.parseInt(argList.get(i)));
    }
    
    // The count is pushed last, so "prog.tac 5 7" pushes 5, 7, then 2.
    machine.pushParameter(argCount - 1);
    machine.run();
  }
  
}

package tac.machine;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import tac.machine.Machine.Register;

/**
 * Specifies an assembler for TACish assembly instructions. Assembly 
 * instructions may contain named labels, pointers to strings defined in a
 * .data section, to be resolved with the correct values at encode/output 
 * time.
 */
public class Assembler {
  
  /**
   * Magic number for the encoded assembly output.
   */
  public static final byte MAGIC_NUMBER = (byte) 0xff;
  
  /**
   * Holds a sequence of assembly instructions coded during compilation.
   */
  private final List<AssemblyInstr> codeSequence = new LinkedList<>();
  
  /**
   * The current number of bytes of assembled code.
   */
  private int codeByteCount = 0;
  
  /**
   * Labels can be used to position the next instruction added in the assembly.
   * Labelling is an association between a label and an location in the 
   * assembled block of instructions; the stored address value is measured as 
   * the number of bytes.
   */
  private final Map<String, Integer> labelling;
  
  /**
   * String definitions require labels by which the definitions can be 
   * referenced from instructions. These labels represent pointers to 
   * null-terminated strings. These pointers are fully resolved at encode 
   * time for an instance of this class.
   * Though strings are stored as Strings in java, each character is encoded 
   * as an integer word, not as a byte. 
   * 
   * Note that the name and label of a string are one and the same.
   * 
   * Immediately prior to encoding, string labels are mapped to pointer values
   * according to how much code space they will take. Strings are encoded
   * immediately after the code space taken by instructions.
   */
  private final Map<String, String> stringDefs;
  
  
  /**
   * Maintains pointer addresses for string names. Values are populated 
   * immediately before encoding takes place; these are pointers to the code
   * addresses immediately after code has been assembled. The address values 
   * are measured numbers of words.
   */
  private Map<String, Integer> stringPointers;
  
  /**
   * Byte size of the string segment; set by resolveStringNames, so it is only meaningful after
   * assemble.
   */
  private int stringSegmentSize;
  
  /**
   * Gets the byte-wise code size of the current program in its assembled
   * state.
   * @return The code size in bytes.
   */
  public int getCodeByteCount() {
    return codeByteCount;
  }
  
  public Assembler() {
    this.labelling = new HashMap<>();
    this.stringDefs = new HashMap<>();
  }
  
  /**
   * Sets a label for the current position in the instruction sequence. Labelled
   * positions can be later referenced by program control flow modifying 
   * instructions such as jmp and cjmp. Note that the label points to the
   * instruction immediately AFTER it. 
   * @param label The label to assign to the next position to be added to the 
   * code sequence.
   * @throws Error If a label name has already been defined for another named
   * position or for a string.
   */
  public void setLabel(String label) {
    // Like addStringDef, setLabel checks both maps, so a label never shares a string's name.
    if (labelling.containsKey(label) || stringDefs.containsKey(label)) {
      throw new Error("Duplicate label name: " + label);
    }
    // The label takes the byte offset of the next instruction. Several labels may share one
    // offset, and a label set after the last instruction equals codeByteCount.
    labelling.put(label, codeByteCount);
  }
  
  /**
   * Adds a named string definition to the current assembly.
   * @param name The name for the string definition; this will be treated as
   * a label that points to a null-terminated string.
   * @param value The string value.
   */
  public void addStringDef(String name, String value) {
    // Names are kept unique across labels and strings at the time each is added.
    if (labelling.containsKey(name) || stringDefs.containsKey(name))  {
      throw new IllegalArgumentException(
          "Duplicate string or label name: " + name);
    }
    stringDefs.put(name, value);
  }
  
  /**
   * Adds a map of (name,value) string pairs to the current assembly.
   * @param defs A map of strings to add as definitions.
   * @throws IllegalArgumentException If a string name in the source map is
   * already defined as a string or a label.
   */
  public void addStringDefs(Map<String, String> defs) {
    // Stops at the first duplicate; definitions added before it stay in place.
    for (String name : defs.keySet()) {
      addStringDef(name, defs.get(name));
    }
  }
  
  /**
   * Adds an assembly instruction to the end of the current sequence of
   * assembled instructions.
   * @param instr The instruction to add.
   */
  public void add(AssemblyInstr instr) {
    codeSequence.add(instr);
    // The running byte total is what the next setLabel records. LOADI adds 6 (1+1+4).
    codeByteCount += instr.name.byteSize;
  }
  
  /**
   * Adds an instruction to the assembly, providing its name and string 
   * representations of its arguments.
   * @param name The instruction name.
   * @param args The operands: registers, symbol strings or integers.
   */
  public void add(InstrName name, Object... args) {
    final String[] argStrings = new String[args.length];
    for (int i = 0; i < args.length; ++i) {
      final Object arg = args[i];
      // Registers become their names and Integers their decimal text; Strings pass through
      // unchanged. Any other type, such as Long, is rejected.
      if (arg instanceof Register) {
        argStrings[i] = symbolise((Register) args[i]);
      }
      else if (arg instanceof String) {
        argStrings[i] = (String) args[i];
      }
      else if (arg instanceof Integer) {
        argStrings[i] = symbolise((Integer) args[i]);
      }
      else {
        throw new IllegalArgumentException(
            "Operand specifier of unhandled type: " + arg);
      }
    }
    add(new AssemblyInstr(name, argStrings));
  }
  
  /**
   * Checks for any unresolved label names in assembly instructions. A label is 
   * a name that is not an integer literal, register name, or a valid assembly
   * label. Label arguments should not be prefixed as register names are.
   * @return The set of argument names that are not integer literals, register
   * names, labels set by {@link #setLabel(String)} or string definition names.
   */
  public Set<String> unresolved() {
    final Set<String> unresolved = new HashSet<>();
    for (AssemblyInstr instr : codeSequence) {
      for (String arg : instr.args) {
        // Checked in the same order resolve uses, so a name accepted here is one resolve can map.
        if (!(isInteger(arg)) && 
            !(Register.isReserved(arg)) && 
            !(labelling.containsKey(arg)) &&
            !stringDefs.containsKey(arg)) {
          unresolved.add(arg);
        }
      }
    }
    return unresolved;
  }
    
  /**
   * Outputs the assembly to the standard output stream, System.out.
   */
  public void output() {
    output(System.out);
  }

  
  /**
   * Outputs the assembly instructions to a file.
   * @param fileName The name of the file to store the assembly in.
   * @throws IOException If there is a problem accessing the file for writing.
   */
  public void output(String fileName) throws IOException {
    
    try (final FileOutputStream os = new FileOutputStream(fileName)) {
      output(new PrintStream(os));
    }
  }
  
  /**
   * Outputs a debug list of the assembly to a specified PrintStream.
   * @param ps The stream to output to; must be open.
   */
  private void output(PrintStream ps) {   
    
    
    // First establish longest string definition name.
    int maxDefNameWidth = 0;
    for (String name : stringDefs.keySet()) {
      maxDefNameWidth = Math.max(maxDefNameWidth, name.length());
    }
    // Capped at 20; printf does not truncate, so longer names only push their line out.
    maxDefNameWidth = Math.min(20, maxDefNameWidth);
    
    ps.println(".data");

    // Sorted so the listing order is stable; HashMap iteration order is unspecified.
    for (String defName : new TreeSet<>(stringDefs.keySet())) {
      ps.printf("  %-" + maxDefNameWidth + "s : \"%s\"%n", 
          defName, stringDefs.get(defName));
    }
    ps.println();
    
    final int sequenceLength = codeSequence.size();
    int maxLabelWidth = 0;
    
    // Establish the longest label name.
    for (String label : labelling.keySet()) {
      maxLabelWidth = Math.max(maxLabelWidth, label.length());
    }

    final Map<Integer, List<String>> invertedLabelling = invertedLabelling();    
    ps.println(".text");
    // bc tracks the byte address the same way codeByteCount did, so it matches the label
    // addresses.
    int bc = 0;
    
    for (int i = 0; i < sequenceLength; ++i) {      
      final AssemblyInstr instr = codeSequence.get(i);
      final List<String> labels = invertedLabelling.get(bc);
      String label = "";
      
      if (labels != null) {   
        
        // If there are labels for an address, print them all on separate lines.
        for (int j = 0; j < labels.size() - 1; ++j) {
          ps.printf("%5s:  %" + (maxLabelWidth + 2) + "s%n", 
                    bc, labels.get(j) + ": ");
        }
        label = labels.get(labels.size() - 1) + ": ";
      }
      
      ps.printf("%5s:  %" + (maxLabelWidth + 2) + "s%s%n", bc, label, 
          instr.toString());
      
      // Move bc behind the next instruction.
      bc += instr.name.byteSize;
    }
    
    // Ending labelling.
    final List<String> labels = invertedLabelling.get(codeByteCount);
    // Labels set after the final instruction point at codeByteCount, where no instruction exists,
    // so they print alone.
    if (labels != null) {    
      for (String l : labels) {
          ps.printf("%5s:  %" + (maxLabelWidth + 2) + "s%n", bc, l + ": ");
      }
    }
  }
  
  /**
   * Encodes the current assembly into a sequence of bytes representing 
   * machine instructions. Strings are stored after the instruction machine
   * codes, starting at the first word-aligned address.
   * @return The bytes representation of the assembler.
   */
  public ByteBuffer encode() {
    
    // Must run first: it calls resolveStringNames, which fills stringPointers and
    // stringSegmentSize used below.
    final List<MachineInstr> instrs = assemble();
    
    // The start of the string definition segment.
    final int paddedCodeLength = Machine.firstWordAlignedAddress(
        codeByteCount) * Machine.WORD_SIZE;
    
    // firstWordAlignedAddress gives a word index, hence the factor of WORD_SIZE to get the string
    // segment's byte offset.
    final ByteBuffer bytesBuf =
        ByteBuffer.allocate(paddedCodeLength + stringSegmentSize);
    
    // Include all instructions.
    for (MachineInstr instr : instrs) {
      instr.encode(bytesBuf);
    }
    
    // Write out the strings. Initialisation to 0 in ByteBuffers achieves output
    // null terminating the string. 
    for (String name : stringPointers.keySet()) {
      final byte[] strBytes = encodeString(stringDefs.get(name));
      // Pointers are in words, so the byte position is WORD_SIZE times that. The writes are
      // absolute, so map order does not matter.
      bytesBuf.position(Machine.WORD_SIZE * stringPointers.get(name));
      bytesBuf.put(strBytes, 0, strBytes.length);
    }
    
    // The buffer's position is not reset here; it is left wherever the last write ended.
    return bytesBuf;
  }
  
  /**
   * Transforms the assembly is assembled into instructions. If any 
   * label resolution has to take place, this is done here with the 
   * currently mapping of string label to values.
   * @return The machine instructions representing the transformed assembly.
   * @throws IllegalStateException If the assembly contains unresolved labels.
   */
  public List<MachineInstr> assemble() {
    
    // Rejected before any resolution, so a failed call leaves stringPointers untouched.
    final Set<String> unresolved = unresolved();
    if (!unresolved.isEmpty()) {
      throw new IllegalStateException(
          "Assembly instructions contain unresolved labels: "
      + unresolved);
    }
    
    final List<MachineInstr> assembled = new LinkedList<>();

    // Set all string name resolutions.
    resolveStringNames();

    for (AssemblyInstr instr : codeSequence) {
      
      // Set the arguments of the machine instruction according to the 
      // assembly instruction.
      final int[] args = new int[instr.args.length];
      for (int i = 0; i < instr.args.length; ++i) {
        // Every operand becomes an int: a literal, a register number, a label byte offset or a
        // string word pointer.
        args[i] = resolve(instr.args[i]);
      }
      assembled.add(new MachineInstr(instr.name, args));
    }
    
    return assembled;
  }
  
  public int nullTerminatedStringLength(String s) {
    // One extra word for the terminator, so "hi" takes 3 words (12 bytes).
    return s.length() + 1;
  }
  
  /**
   * Encodes a string in the bytes format expected in the string definition
   * segment. The encoding ignores Unicode surrogate pairs in the current
   * implementation.
   * @param s The string to encode.
   * @return The byte-level representation of the string.
   */
  private byte[] encodeString(String s) {
    
    // The last 4-byte word is never written and stays zero, acting as the terminator.
    final byte[] bytes = new byte[nullTerminatedStringLength(s) * Machine.WORD_SIZE];
    
    final ByteBuffer buf = ByteBuffer.wrap(bytes);
    buf.position(0);
    
    final int charCount = s.length();
    final char[] chars = new char[charCount];
    s.getChars(0, charCount, chars, 0);
    
    int index = 0;
    for (char ch : chars) {
      // Absolute big-endian writes, one per UTF-16 code unit, so a surrogate pair takes two words.
      buf.putInt(index, ch);
      index += Machine.WORD_SIZE;
    }
    
    return bytes;
  }
  
  /**
   * Associates a label for each string and records that as pointers,
   * immediately after all code instructions.
   */
  private void resolveStringNames() {
    
    // Rebuilt on every call, so strings added since the last assemble are laid out afresh.
    stringPointers = new HashMap<>();
    
    stringSegmentSize = 0;
    // Counted in words: strings begin at the first whole word after the code bytes.
    int pointer = Machine.firstWordAlignedAddress(codeByteCount);
    
    // The layout follows HashMap order; encode reads the same map, so pointers and contents stay
    // consistent.
    for (String name : stringDefs.keySet()) {
      stringPointers.put(name, pointer);
      final int strLen = nullTerminatedStringLength(stringDefs.get(name));
      // If "hi" starts at word w, it fills w..w+2, the next string starts at w+3, and 12 bytes are
      // added.
      pointer += strLen;
      stringSegmentSize += strLen * Machine.WORD_SIZE;
    }
  }
  
  /**
   * Returns the resolved value of an assembly symbol. Symbols are one of the 
   * following categories:
   * <ol>
   * <li> A label defined by a {@link #setLabel(String)} call.</li>
   * <li> A string definition name.</li>
   * <li> A register name. </li>
   * <li> A symbolic representation of an integer literal.</li>
   * </ol>
   * @param arg A symbol being used as an argument of an assembly instruction.
   * @return The integer represented with the argument.
   */
  private int resolve(String arg) {
    final Integer value;
    // Integers are tested first, so a numeric operand is never looked up as a label.
    if (isInteger(arg)) {
      value = Integer.parseInt(arg);
    }
    else if (Register.isReserved(arg)) {
      value = Register.valueOf(arg).num;
    }
    else {
      // A label takes precedence over a string definition with the same name; a name in neither
      // map gives null.
      value = labelling.getOrDefault(arg, stringPointers.get(arg));
    }
    
      if (value == null) {
        throw new IllegalStateException("Unresolvable name: " + arg);
      }
    
    return value;
  }
 
  /**
   * Inverts the labelling map so that each address maps to its labels.
   * @return The inverted labelling.
   */
  private Map<Integer, List<String>> invertedLabelling() {
    final Map<Integer, List<String>> inv = new HashMap<>();
    for (String label : labelling.keySet()) {
      final int address = labelling.get(label);
      // Within one address, labels keep HashMap iteration order.
      List<String> labels = inv.get(address);
      if (labels == null) {
        labels = new ArrayList<>();
        inv.put(address, labels);
      }
      labels.add(label);
    }
    
    return inv;
  }
  
  private static String symbolise(int n) {
    return "" + n;
  }
  
  private static String symbolise(Register reg) {
    return reg.name();
  }
  
  private static String[] symbolise(int[] ns) {
    final String[] symbols = new String[ns.length];
    for (int i = 0; i < symbols.length; ++i) { 
      symbols[i] = symbolise(ns[i]); 
    }
    return symbols;
  }
  
  private static String[] symbolise(Register[] regs) {
    final String[] symbols = new String[regs.length];
    for (int i = 0; i < symbols.length; ++i) {
      symbols[i] = symbolise(regs[i]);
    }
    return symbols;
  }
  
  /**
   * Accepts whatever parseInt does, including a leading sign; digit strings beyond int range count
   * as names.
   */
  private static boolean isInteger(String s) {
    try {
      Integer.parseInt(s);
    }
    catch (NumberFormatException ex) {
      return false;
    }
    return true;
  }

}

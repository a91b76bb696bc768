package tac.machine;

import tac.machine.Machine.Register;

/**
 * Specifies assembly instructions and operands. The instruction names and
 * number of operands is determined by the {@link InstrName} enumeration to 
 * simplify assembly specification. All operands in these instructions are 
 * strings.
 * <p>
 * Then types and roles of the operands are as follows:
 * <dl> 
 * <dt>`r`</dt><dd>A register.</dd>
 * <dt>`(r)`</dt><dd>Register representing an address; the byte content of the
 * address is the operand.</dd>
 * <dt>`(l)`</dt><dd>Label representing address of a byte, usually of a string 
 * definition.</dd>
 * <dt>`i`</dt><dd>An integer representing a memory address to jump to.</dd>
 * <dt>`b`</dt><dd>An integer representing a literal byte value.</dd>
 * <dt> `l`</dt><dd>A switch label.</dd>
 * </dl>
 */
public class AssemblyInstr {
  
  /**
   * Added only when printing; stored operands hold bare register names, which is what
   * Register.isReserved and resolve look up.
   */
  public static final String REG_PREFIX = "$";
  
  /**
   * The name of the instruction.
   */
  public final InstrName name;
  
  /**
   * The operands of the instruction. Note that the precise number arguments 
   * required by this assembly instruction are specified by the {@link InstrName} 
   * of this instruction as {@link InstrName#argSpec} (which holds the byte size
   * of each argument).
   */
  public final String[] args;
  
  /**
   * Creates a new assembly instruction.
   * @param name The name of instruction operation.
   * @param args The operands; the number of these must match argument
   * requirements according to the specified instruction name.
   * @throws IllegalArgumentException If the number of operands does no match
   * the specified instruction name.
   */
  public AssemblyInstr(
      InstrName name, 
      String... args) {
    
    // Only the operand count is checked; operand contents are checked later by unresolved and
    // resolve.
    if (args.length != name.argSpec.length) {
      throw new IllegalArgumentException("Instruction " + name
          + " requires " + name.argSpec.length + " operand(s)"
           + " but number provided was " + args.length + ".");
    }
    this.name = name;
    // The caller's array is kept without copying, so later changes to it show here.
    this.args = args;
  }

  @Override
  public String toString() {
    String s = leftJustify(7, name.toString());
    
    // Operands sized 4 bytes print as literals and SYSCALL's byte is range-checked; every other
    // operand prints as a register.
    switch (name) {
    case LOADI:
    case CJMPI: s += " " + regRep(args[0])  + ", "
                   + literalRep(args[1]);
                break;
                
    case LOAD:
    case STORE: s += " " + regRep(args[0]) + ", "
                   + indirectRep(args[1]);
                break;
                
    case JMPI:
    case JMPALI: s += " " + literalRep(args[0]);
                 break;
                 
    case SYSCALL: s += " " + byteRep(args[0]);
                  break;
                  
    // Covers JMP, CJMP, JMPAL, INC, DEC and the three-register forms; NOOP has no operands.
    default: if (args.length > 0) {
              
               s += " " + regRep(args[0]);

               for (int i = 1; i < args.length; ++i) {
                 s += ", " + regRep(args[i]);
               }
             }
    }
       
    return s;
  }
  
  private static String literalRep(String arg) {
    return arg;
  }
  
  private static String byteRep(String arg) {
    try {
      final int n = Integer.parseInt(arg);
      // Only numeric values outside 0..255 are rejected; symbolic operands pass unchanged.
      if (n < 0 || n > 0xff) {
        throw new IllegalArgumentException("Invalid byte string: " + arg);
      }
    }
    catch (NumberFormatException e) {}
    return arg;
  }
  
  private static String regRep(String arg) {
    String s = arg;
    try {
      // parseUnsignedInt rejects "-1", so it prints as "$-1"; values of 256 and above print with
      // the prefix only.
      final int n = Integer.parseUnsignedInt(s);
      if (n >= 0 && n < Machine.REGISTER_COUNT) {
        s = Register.regName(n);
      }
      
    }
    catch (NumberFormatException e) {
      // Do nothing - assume the argument is a symbol (e.g. label)
    }
    
    return REG_PREFIX + s;
  }
  
  private static String indirectRep(String arg) {
    return "(" + regRep(arg) + ")"; 
  }
  
  /**
   * The width 7 fits the longest name, SYSCALL, so operands line up; longer text is not cut.
   */
  private static String leftJustify(int n, String s) {
    String lj = s;
    for (int i = s.length(); i < n; ++i) {
      lj += " ";
    }
    return lj;
  }
  

}

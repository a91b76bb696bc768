package tac.machine;

/**
 * Specifies the names of TACish VM machine instructions. Machine instructions
 * are named by enumerations that also map to byte opcodes and store 
 * encoding formats.
 */
public enum InstrName {
  /**
   * Opcode first, then each operand's byte size. byteSize is 1 plus their sum: LOADI is 6, LT is 4
   * and NOOP is 1.
   */
  MOVE   (1, 1, 1),
  LOAD   (2, 1, 1),
  LOADI  (3, 1, 4),
  STORE  (4, 1, 1),
  LT     (5, 1, 1, 1), 
  LE     (6, 1, 1, 1),
  EQ     (7, 1, 1, 1),
  ADD    (8, 1, 1, 1),
  SUB    (9, 1, 1, 1),
  MUL    (10, 1, 1, 1),
  DIV    (11, 1, 1, 1),
  JMP    (12, 1),
  JMPI   (13, 4),
  CJMP   (14, 1, 1),
  CJMPI  (15, 1, 4),
  JMPAL  (16, 1),
  JMPALI (17, 4),
  INC    (18, 1),
  DEC    (19, 1),
  SYSCALL (20, 1),
  
  /**
   * decodeMap is indexed by opcode, not ordinal, so NOOP may sit last.
   */
  NOOP   (0);

  /**
   * The opcode mapped to a named machine instruction. The opcode is stored
   * in a single signed byte (all bits are used for the code).
   */
  public final byte opCode;
  
  /**
   * The byte size of each operand of the instruction.
   */
  public final int[] argSpec;
  
  /**
   * The byte size of a machine instruction using this name. This is the sum 
   * of argument bytes and one for the storage of the instruction.
   */
  public final int byteSize;
  
  /**
   * Decodes machine instructions from onto an unsigned integer range to 
   * be free of signedness issues.
   */
  public static int decodeSignedByteAsUnsignedInt(byte b) {
    // For example, (byte) 0xff is -1 and decodes to 255.
    return b < 0 ? b + 256 : b;
  }
  
  /**
   * Transforms an unsigned integer in the range 0 <= n <= 255 into a signed 
   * byte.
   * @param n The unsigned integer representation, in the byte range.
   * @return An encoded byte representing the input byte.
   * @throws IllegalArgumentException For out-of-range inputs.
   */
  public static byte encodeUnsignedIntAsSignedByte (int n) {
    if (n < 0 || n > 255) {
      throw new IllegalArgumentException("Unsigned int out of byte range: " + n);
    }
    // For example, 200 encodes as -56.
    return (byte) (n < 128 ? n : n - 256);
  }
  
  /**
   * Decodes an opcode as a machine instruction.
   * @param b The opcode byte value to be decoded.
   * @return The enumerated instruction type.
   * @throws IllegalArgumentException If the byte code is unrecognised.
   */
  public static InstrName decode(byte b) {
    final int n = decodeSignedByteAsUnsignedInt(b);
    // After conversion n lies in 0..255, so only the upper bound needs checking.
    if (n >= decodeMap.length) {
      throw new IllegalArgumentException("Attempt to decode unrecognised op code: " + b);
    }
    return decodeMap[n];
  }
  
  /**
   * Decodes an opcode passed as a byte value in an integer. The precondition
   * here requires that the `n` parameter must be within 0 <= n <= 255.
   * @param n The byte value to be decoded.
   * @return The enumerated instruction type.
   * @throws IllegalArgumentException If the byte code is unrecognised.
   */
  public static InstrName decode(int n) {
    // Only the upper bound is checked; callers must keep n non-negative.
    if (n >= decodeMap.length) {
      throw new IllegalArgumentException("Attempt to decode unrecognised op code: " + n);
    }
    return decodeMap[n];
  }
  
  /**
   * Maps opcodes to instructions. This array is initialised statically at
   * class loading and will only be read thereafter.
   */
  private static final InstrName[] decodeMap; 
  
  static {
    final InstrName[] values = values();
    // The array is sized by the number of constants, so opcodes must run from 0 to that count
    // minus one; a larger opcode fails class initialisation.
    decodeMap = new InstrName[values.length];
    for (int i = 0; i < values.length; ++i) {
      final InstrName in = values[i];
      decodeMap[decodeSignedByteAsUnsignedInt(in.opCode)] = in;
    }
  }
  
  InstrName(int opCode, int... argSpec) {
    // The cast keeps the low 8 bits, so opcodes above 127 store as negative bytes and decode back
    // through decodeSignedByteAsUnsignedInt.
    this.opCode = (byte) opCode;
    this.argSpec = argSpec;
    int bs = 1;
    for (int n : argSpec) {
      bs += n;
    }
    byteSize = bs;
  }
  
}

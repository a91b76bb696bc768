package tac.machine;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

/**
 * Virtual TAC machine.
 */
public class Machine {
    // Reserved registers have predefined uses.
    public enum Register {
        PC(0), // Program counter.
        FP(1), // Frame pointer.
        RET(2), // Return address.
        SP(3), // Stack pointer.
        MLO(4), // Lowest memory address (= end of code).
        MHI(5), // Next free memory address (= start of heap).
        RA(6), // 1st function argument register.
        RB(7), // 2nd function argument register
        RV(8), // Return value register.
        ;
        /** General purpose register name prefix. */
        public static final String GEN_PURPOSE_PREFIX = "GP";

        /**
         * valueOf is case-sensitive and matches only the enum constant names.
         */
        public static boolean isReserved(String regName) {
            try {
                valueOf(regName);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }
        public static byte regNumber(String regName) {
            try {
                return (byte)valueOf(regName).num;
            } catch (IllegalArgumentException ex) {
                // Only a name that is the prefix followed by a number is parsed; anything else
                // reaches the Error below.
                String[] parts = regName.split(GEN_PURPOSE_PREFIX);
                String strNum = parts.length == 2 && parts[0].isEmpty() ? parts[1] : "";
                try {
                    var n = Integer.parseInt(strNum);
                    // GPn maps to register n + 8, the inverse of regName. GP1 gives 9, and GP247
                    // gives the last register, 255.
                    if (n + FIRST_GEN_PURPOSE_REGISTER > Machine.REGISTER_COUNT) {
                        throw new NumberFormatException();
                    }
                    return (byte)(n + FIRST_GEN_PURPOSE_REGISTER - 1);
                } catch (NumberFormatException notANumEx) {
                    // fallthrough
                }
                throw new Error("Invalid register name: " + regName);
            }
        }

        public static String regName(int regNumber) {
            var vals = Register.values();
            // Numbers 0 to 8 have reserved names; 9 becomes GP1.
            if (regNumber < vals.length) {
                return vals[regNumber].name();
            } else {
                // +1 ensures that the first general purpose register maps
                // to "GP1".
                return Register.GEN_PURPOSE_PREFIX
                       + (regNumber + 1 - vals.length);
            }
        }

        public final int num;
        Register(int num) {
            this.num = num;
        }
    }

    /**
     * Max number of registers.
     */
    public static final int REGISTER_COUNT = 256;

    private static Random rand = new Random();

    private final boolean debug;
    private final boolean noMemCheck;

    /** Number of bytes in a word for this machine. */
    public static final int WORD_SIZE = 4;

    /** Default size of memory in words (4 bytes per word). */
    public static final int DEFAULT_MEM_SIZE = 64 * 1024;

    /** First register id available for general purpose use. */
    public static final int FIRST_GEN_PURPOSE_REGISTER
            = Register.values().length;

    /** Size of the complete memory, indicated as a number of words. */
    public final int memSize;

    private ByteBuffer mem;

    private int[] reg;

    /**
     * Size of the code segment (beginning of program memory at address 0)
     * in bytes.
     */
    private int codeSegmentSize;

    /** Number of steps executed so far. */
    private long steps;

    /** Limit beyond which the program is assumed not to terminate. */
    private long stepLimit;

    public Machine(int memSize, boolean debug, boolean noMemCheck) {
        this.memSize = memSize;
        this.debug = debug;
        this.noMemCheck = noMemCheck;
        // load reads memSize and debug, so they must be assigned before this call. An empty
        // program leaves the machine already terminated, with only the nine reserved registers.
        load(new byte[0]);
        steps = 0;
        stepLimit = 0;
    }

    public Machine(boolean debug, boolean noMemCheck) {
        this(DEFAULT_MEM_SIZE, debug, noMemCheck);
    }

    public Machine(boolean debug) {
        this(debug, false);
    }

    public Machine() {
        this(false);
    }

    /** Computes the index of the first word-size aligned address
     *  after the given byte address.
     */
    static int firstWordAlignedAddress(int byteAddress) {
        // Rounds a byte count up to whole words: 8 gives 2, 9 gives 3.
        return byteAddress / WORD_SIZE
                + (byteAddress % WORD_SIZE > 0 ? 1 : 0);
    }

    /**
     * Load binary program into memory. The binary may or may not be prepended
     * with a signature.
     * @param bytes program bytes.
     */
    public void load(byte[] bytes) {
        int start = 0;
        int codeSegmentSize = bytes.length;
        // A leading MAGIC_NUMBER byte marks a header whose next 4 bytes hold the code segment size,
        // read big-endian as is usual for ByteBuffer.
        if (bytes.length >= 5
                && bytes[0] == Assembler.MAGIC_NUMBER)
        {
            // Skip the marker byte and the following 4 bytes.
            // These bytes indicate the length of the signed program.
            var sigBuf = ByteBuffer.wrap(bytes);
            start = 5;
            codeSegmentSize = sigBuf.getInt(1);
        }
        load(bytes, start, codeSegmentSize);
    }

    /**
     * Load binary program into memory.
     * @param bytes program bytes.
     * @param start index in bytes at which processing begins.
     * @param codeSegmentSize size of the program code (i.e. the byte section
     *    at the beginning of the program memory over which program execution
     *    proceeds).
     */
    public void load(byte[] bytes, int start, int codeSegmentSize) {
        this.codeSegmentSize = codeSegmentSize;
        // copyOfRange zero-pads a short program up to memSize words and cuts off a longer one. The
        // memHi check below rejects data lost by the cut.
        byte[] memArray = Arrays.copyOfRange(bytes, start, start + memSize * WORD_SIZE);
        // Index of the word-aligned address just after the code segment.
        int memLo = firstWordAlignedAddress(codeSegmentSize);
        if (memLo * WORD_SIZE > memArray.length) {
            throw new IllegalArgumentException(
                    "Code is too big to fit in memory!");
        }
        // Index of the word-aligned address just after the data segment.
        int memHi = firstWordAlignedAddress(bytes.length - start);
        if (memHi * WORD_SIZE > memArray.length) {
            throw new IllegalArgumentException(
                    "Data is too big to fit in memory!");
        }
        // An empty program keeps zero-filled memory. The fill uses a shared unseeded Random, so
        // uninitialized reads differ between runs.
        if (codeSegmentSize > 0) {
            // Fill the free memory with random data in order to catch
            // reads of uninitialized data.
            for (int i = memHi * WORD_SIZE; i < memArray.length; i++) {
                memArray[i] = (byte)rand.nextInt();
            }
        }
        mem = ByteBuffer.wrap(memArray);
        // Position the buffer just after the code segment.
        mem.position(memLo * WORD_SIZE);

        // The register array is sized from the highest register the code names, and never holds
        // fewer than the nine reserved registers. The scan reads mem and the codeSegmentSize
        // field, so both must be set above first.
        int regCount = scanForMaxReg(codeSegmentSize) + 1;
        if (regCount > REGISTER_COUNT) {
            throw new IllegalStateException("Only " + REGISTER_COUNT
                    + " registers are supported but this code uses: "
                    + regCount);
        }
        reg = new int[regCount];

        // Initialize the pointer registers.
        reg[Register.SP.num] = memSize;
        reg[Register.FP.num] = memSize;
        reg[Register.MLO.num] = memLo;  // code segment
        reg[Register.MHI.num] = memHi;  // data segment

        if (debug) {
            dumpDecoded();
        }
    }

    /**
     * Loads data into the current program memory.
     * @param data data bytes
     */
    public void loadData(byte[] data) {
        // MHI is a word index, so data starts at byte MHI*4 and MHI then advances by whole words.
        // For example, 6 bytes move it by 2. Only capacity is checked, not SP.
        int firstAddr = reg[Register.MHI.num] * WORD_SIZE;
        if (firstAddr + data.length > mem.capacity()) {
            throw new IllegalArgumentException(
                    "Memory too small to load " + data.length + " bytes of "
                    + "data.");
        }
        for (int i = 0; i < data.length; i++) {
            mem.put(firstAddr + i, data[i]);
        }
        reg[Register.MHI.num] += data.length / WORD_SIZE;
        if (data.length % WORD_SIZE > 0) {
            // The data must be padded to word-alignment.
            reg[Register.MHI.num]++;
        }
    }

    /**
     * Pushes parameter on the stack.
     * @param param parameter
     */
    public void pushParameter(int param) {
        // Allocate additional stack frame slot.
        reg[Register.SP.num] = reg[Register.SP.num] - 1;
        // Store param at the new, top-of-stack, slot.
        mem.putInt(reg[Register.SP.num] * WORD_SIZE, param);
    }

    private void setReg(int regNum, int value) {
        // The lower bound excludes PC (register 0), so results written through here never change
        // it.
        if (regNum < 1 || regNum >= reg.length) {
            // Note: Register number 0 (PC) cannot be written this way.
            throw new Error("Illegal register access: " + regNum);
        }
        reg[regNum] = value;
    }

    private void setReg(Register r, int value) {
        setReg(r.num, value);
    }

    /**
     * Run loaded program until it terminates.
     */
    public void run() {
        if (debug) {
            showState();
        }
        while (!terminated()) {
            step();
            // Checked after every step, so a malloc or stack move that makes heap and stack
            // overlap fails at the end of that instruction.
            if (reg[Register.SP.num] < reg[Register.MHI.num]) {
                throw new IllegalStateException(
                    "Out of memory: Heap(" + reg[Register.MHI.num]
                    + ") and Stack(" + reg[Register.SP.num] + ") "
                    + "have collided!"
                );
            }
            if (debug) {
                showState();
            }
        }
    }

    private void checkMemoryAccess(int wordAddr) {
        // With checks off, only ByteBuffer's own bounds check remains. It throws
        // IndexOutOfBoundsException outside memory.
        if (noMemCheck) {
            return; // Do nothing.
        }
        // Word 0 is always rejected as null, ahead of the range test.
        if (wordAddr == 0) {
            throw new IllegalStateException("Null pointer.");
        }
        // Valid word addresses are [MLO, MHI) for data and heap plus [SP, memSize) for the stack;
        // the gap between MHI and SP is rejected. With MLO 3, MHI 10 and SP 65530, address 20
        // fails.
        if (wordAddr < reg[Register.MLO.num]
            || wordAddr >= memSize
            || wordAddr < reg[Register.SP.num]
               && wordAddr >= reg[Register.MHI.num])
        {
            // Out of bounds access to program code or heap/stack clash.
            // Note: The check on the previous line means that memory
            // access to any address less than the current stack pointer
            // is valid iff its address is also less than the "next free address".
            throw new IllegalStateException(
                    "Illegal memory access at address " + wordAddr
                    + ": next free = " + reg[Register.MHI.num]
                    + ", SP = " + reg[Register.SP.num]
            );
        }
    }

    private MachineInstr decodeInstr() {
        return MachineInstr.decode(reg[Register.PC.num], mem, codeSegmentSize);
    }

    private int loadWord(int wordAddr) {
        checkMemoryAccess(wordAddr);
        // Words are big-endian, since the buffer keeps ByteBuffer's default order.
        return mem.getInt(wordAddr * WORD_SIZE);
    }

    private void storeWord(int value, int wordAddr) {
        checkMemoryAccess(wordAddr);
        mem.putInt(wordAddr * WORD_SIZE, value);
    }

    /**
     * Executes a single instruction.
     */
    public void step() {
        if (terminated()) {
            return;
        }
        steps++;
        // steps is counted before the test, so a limit of N lets exactly N instructions run. A
        // limit of 0 disables it.
        if (stepLimit > 0 && steps > stepLimit) {
            throw new Error("Step limit exceeded: " + stepLimit);
        }
        MachineInstr instr = decodeInstr();
        // Maintain the address of the *next* instruction, for jump use.
        reg[Register.PC.num] += instr.name.byteSize;
        final int[] args = instr.args;
        switch (instr.name) {
        case LOAD: {
            int addr = reg[args[1]];  // load from address in given register.
            setReg(args[0], loadWord(addr));
            break;
        }
        case MOVE: {
            setReg(args[0], reg[args[1]]); // copy from argument register.
            break;
        }
        case LOADI: {
            setReg(args[0], args[1]); // copy literal value.
            break;
        }
        case STORE: {
            int addr = reg[args[1]];  // store to address in given register.
            storeWord(reg[args[0]], addr);
            break;
        }
        case LT: {
            setReg(args[0], reg[args[1]] < reg[args[2]] ? 1 : 0);
            break;
        }
        case LE: {
            setReg(args[0], reg[args[1]] <= reg[args[2]] ? 1 : 0);
            break;
        }
        case EQ: {
            setReg(args[0], reg[args[1]] == reg[args[2]] ? 1 : 0);
            break;
        }
        case ADD: {
            // ADD, SUB and MUL wrap silently on int overflow.
            setReg(args[0], reg[args[1]] + reg[args[2]]);
            break;
        }
        case SUB: {
            setReg(args[0], reg[args[1]] - reg[args[2]]);
            break;
        }
        case MUL: {
            setReg(args[0], reg[args[1]] * reg[args[2]]);
            break;
        }
        case DIV: {
            if (reg[args[2]] == 0) {
                throw new IllegalStateException("Division by zero!");
            }
            // Truncates toward zero. MIN_VALUE / -1 wraps to MIN_VALUE rather than throwing.
            setReg(args[0], reg[args[1]] / reg[args[2]]);
            break;
        }
        case JMPI: {
            reg[Register.PC.num] = args[0];
            break;
        }
        case JMP: {
            reg[Register.PC.num] = reg[args[0]];
            break;
        }
        case CJMP: {
            // Branches when the register is zero, for example when a preceding LT, LE or EQ
            // yielded false.
            if (reg[args[0]] == 0) {
                reg[Register.PC.num] = reg[args[1]];
            }
            break;
        }
        case CJMPI: {
            if (reg[args[0]] == 0) {
                reg[Register.PC.num] = args[1];
            }
            break;
        }
        case JMPALI: {
            reg[Register.RET.num] = reg[Register.PC.num];
            reg[Register.PC.num] = args[0];
            break;
        }
        case JMPAL: {
            reg[Register.RET.num] = reg[Register.PC.num];
            reg[Register.PC.num] = reg[args[0]];
            break;
        }
        case INC: {
            // INC and DEC index the array directly rather than going through setReg.
            reg[args[0]]++;
            break;
        }
        case DEC: {
            reg[args[0]]--;
            break;
        }
        case SYSCALL: {
            syscall(args[0]);
            break;
        }
        case NOOP: {
            // Do nothing.
            break;
        }
        default: {
            throw new Error("Unknown instruction: " + instr);
        }
        }  // switch
    }

    private void syscall(int n) {
        // Locals declared in these cases share one switch scope, so every name must differ across
        // cases.
        switch (n) {
        case 0: // malloc
            int requestedSize = reg[Register.RA.num];
            if (requestedSize < 0) {
                throw new IllegalStateException(
                        "malloc: negative allocation requested: "
                        + requestedSize);
            }
            // Sizes are in words. RV gets the old MHI, so a size of 0 returns the current MHI and
            // reserves nothing. Any collision with the stack is caught by run after this step.
            reg[Register.RV.num] = reg[Register.MHI.num];
            reg[Register.MHI.num] += requestedSize;
            break;
        case 1: // print zero-terminated string
            int addr = reg[Register.RA.num];
            int ch;
            // Reads one character per word up to a zero word. Each word is bounds-checked, so an
            // unterminated string throws on leaving valid memory. The char cast keeps the low 16
            // bits.
            while ((ch = loadWord(addr++)) != 0) {
                System.out.print((char)ch);
            }
            System.out.flush();
            break;
        case 2: // print char
            System.out.print((char)reg[Register.RA.num]);
            System.out.flush();
            break;
        case 3: // print int
            System.out.print(reg[Register.RA.num]);
            System.out.flush();
            break;
        case 4: // print memory range as chars
            int startAddress = reg[Register.RA.num];
            // RB is a count of words; zero or a negative count prints nothing.
            int limit = startAddress + reg[Register.RB.num];
            for (int i = startAddress; i < limit; i++) {
                System.out.print((char)loadWord(i));
            }
            System.out.flush();
            break;
        default:
            throw new Error("Unknown syscall: " + n);
        }
    }

    /** @return true once the program terminated execution. */
    public boolean terminated() {
        // An empty code segment counts as terminated from the start. A jump to or past the end
        // stops the program.
        return reg[Register.PC.num] >= codeSegmentSize;
    }

    public void showState() {
        System.out.print("PC: " + reg[Register.PC.num] + ", ");
        System.out.print("FP: " + reg[Register.FP.num] + ", ");
        System.out.print("RET: " + reg[Register.RET.num] + ", ");
        System.out.print("SP: " + reg[Register.SP.num] + ", ");
        System.out.print("MEMLO: " + reg[Register.MLO.num] + ", ");
        System.out.print("MEMHI: " + reg[Register.MHI.num] + ", ");
        System.out.print("RA: " + reg[Register.RA.num] + ", ");
        System.out.print("RB: " + reg[Register.RB.num] + ", ");
        System.out.print("RV: " + reg[Register.RV.num] + " ");
        if (!terminated()) {
            System.out.println(
                    "[" + MachineInstr.decode(
                            reg[Register.PC.num], mem,  codeSegmentSize) + "]");
        } else {
            System.out.println("[TERMINATED]");
        }
        // Lists only the general-purpose registers that were allocated.
        for (int i = FIRST_GEN_PURPOSE_REGISTER; i < reg.length; i++) {
            System.out.println("reg[" + i + "] : " + reg[i]);
        }
        System.out.println("=========");
    }

    // Dump decoded code.
    private void dumpDecoded() {
        System.out.println(
                "============== decoded instruction sequence ================");
        int addr = 0;
        // Progress relies on every byteSize being positive.
        while (addr < codeSegmentSize) {
            MachineInstr instr
                    = MachineInstr.decode(addr, mem, codeSegmentSize);
            System.out.println(instr);
            addr += instr.name.byteSize;
        }
        System.out.println(
                "============================================================");
    }

    /** Analyzes the code for max register number already used there. */
    private int scanForMaxReg(int codeSegSize) {
        // Starting at the last reserved register keeps every reserved register inside the array.
        int r = FIRST_GEN_PURPOSE_REGISTER - 1;
        int addr = 0;
        while (addr < codeSegSize) {
            // Decodes linearly from address 0, so the code segment must be a contiguous
            // instruction sequence. Undecodable or truncated code makes load throw.
            MachineInstr instr
                    = MachineInstr.decode(addr, mem, codeSegmentSize);
            switch (instr.name) {
            case LOAD:
            case MOVE:
            case STORE:
            case CJMP: {
                r = Math.max(Math.max(instr.args[0], instr.args[1]), r);
                break;
            }
            // Only args[0] is a register in these cases. LOADI and CJMPI carry a literal as their
            // second argument.
            case LOADI:
            case JMP:
            case CJMPI:
            case JMPAL:
            case INC:
            case DEC: {
                r = Math.max(instr.args[0], r);
                break;
            }
            // These carry only literal addresses, a syscall number, or nothing.
            case JMPI:
            case JMPALI:
            case SYSCALL:
            case NOOP: {
                // Ignore these instructions.
                break;
            }
            // Any other instruction is read as three registers, so a new instruction with fewer
            // arguments needs its own case.
            default: {
                r = Math.max(Math.max(Math.max(instr.args[0], instr.args[1]),
                             instr.args[2]), r);
            }
            }
            addr += instr.name.byteSize;
        }
        return r;
    }
}

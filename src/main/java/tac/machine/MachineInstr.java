/*
 * Holds one instruction as an opcode name plus integer arguments and converts it to and from
 * bytes. encode writes the opcode byte and then each argument at the width (1 or 4 bytes) given by
 * the name's argSpec; decode reads the same layout back from a ByteBuffer at a byte address,
 * bounded by the code segment size. Machine decodes at its program counter to step and also to
 * dump code and scan for the highest register used.
 */
package tac.machine;

import java.nio.ByteBuffer;

public class MachineInstr {
    public final InstrName name;
    public final int[] args;

    public MachineInstr(InstrName name, int... args) {
        // The argument count must equal argSpec's length, because encode and decodeArgs index args
        // by argSpec position.
        if (args.length != name.argSpec.length) {
            throw new IllegalArgumentException(
                    "Instruction " + name + " requires " + name.argSpec.length
                    + "arguments but only " + args.length + " provided.");
        }
        this.name = name;
        this.args = args;
    }

    @Override
    public String toString() {
        String s = name.toString();
        if (args.length > 0) {
            s += " " + args[0];
        }
        for (int i = 1; i < args.length; i++) {
            s += ", " + args[i];
        }
        return s;
    }

    void encode(ByteBuffer codeBytes) {
        codeBytes.put(name.opCode);
        for (int i = 0; i < name.argSpec.length; i++) {
            int byteCount = name.argSpec[i];
            // One-byte arguments pass through InstrName's conversion; four-byte ones are written
            // with ByteBuffer's byte order.
            if (byteCount == 1) {
                codeBytes.put(InstrName.encodeUnsignedIntAsSignedByte(args[i]));
            } else if (byteCount == 4){
                codeBytes.putInt(args[i]);
            } else {
                throw new IllegalArgumentException(
                        "Don't know how to encode a " + byteCount
                        + " byte argument.");
            }
        }
    }

    /**
     * Decode instruction at the given address.
     */
    static MachineInstr decode(int addr, ByteBuffer mem, int codeSegmentSize) {
        if (addr >= codeSegmentSize) {
            eocError();
        }
        InstrName name = InstrName.decode(mem.get(addr));
        int[] args = decodeArgs(name, addr, mem, codeSegmentSize);
        return new MachineInstr(name, args);
    }

    private static void eocError() {
        throw new IllegalStateException(
                    "Unexpected end of code bytes while decoding.");
    }

    private static int[] decodeArgs(InstrName name, int addr, ByteBuffer mem,
                                    int codeSegSize)
    {
        // The whole instruction must fit: with byteSize 6 at address 10 it ends at 16, so a
        // 14-byte code segment fails.
        if (addr + name.byteSize > codeSegSize) {
            eocError();
        }
        int[] args = new int[name.argSpec.length];
        addr++;  // +1 because we must skip the opcode.
        for (int i = 0; i < args.length; i++) {
            final int byteCount = name.argSpec[i];
            if (byteCount == 1) {
                args[i] = InstrName.decodeSignedByteAsUnsignedInt(mem.get(addr));
            } else if (byteCount == 4) {
                args[i] = mem.getInt(addr);
            } else {
                throw new IllegalArgumentException(
                        "Don't know how to decode a " + byteCount
                        + " byte argument.");
            }
            // Advancing by each width keeps arguments packed in argSpec order, matching encode.
            addr += byteCount;
        }
        return args;
    }
}

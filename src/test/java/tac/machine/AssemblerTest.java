/*
 * Drives the Assembler directly to check its label errors, checks the mapping between register
 * names and numbers in Machine.Register, and compiles a program with three strings end to end.
 * Each string's label must resolve to that string's own words after the code.
 */
package tac.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ir.Programs;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssemblerTest {
    @Test
    void unresolvedLabelIsNamed() {
        Assembler ass = new Assembler();
        // JMPI refers to a label that is never set, and encode reports every such name in
        // brackets.
        ass.add(InstrName.JMPI, "nowhere");
        IllegalStateException e = assertThrows(IllegalStateException.class, ass::encode);
        assertEquals("Assembly instructions contain unresolved labels: [nowhere]", e.getMessage());
    }

    @Test
    void duplicateLabelIsRefused() {
        Assembler ass = new Assembler();
        ass.setLabel("here");
        Error e = assertThrows(Error.class, () -> ass.setLabel("here"));
        assertEquals("Duplicate label name: here", e.getMessage());
        // A string definition registers its name as a label too, so setLabel with the same name
        // fails just like a repeated setLabel.
        ass.addStringDef("text", "x");
        e = assertThrows(Error.class, () -> ass.setLabel("text"));
        assertEquals("Duplicate label name: text", e.getMessage());
    }

    @Test
    void generalRegistersAreNamedByTheirPrefix() {
        // regName and regNumber are inverses for a numbered register, a named one such as RV maps
        // to its num, and a bare number without the prefix is refused with an Error.
        assertEquals(9, Machine.Register.regNumber(Machine.Register.regName(9)));
        assertEquals(Machine.Register.RV.num, Machine.Register.regNumber("RV"));
        assertThrows(Error.class, () -> Machine.Register.regNumber("5"));
    }

    @Test
    void stringsResolveToTheirWordsAfterTheCode(@TempDir Path dir) throws Exception {
        // The | characters in b mark where each string starts and ends, so the output shows that
        // each NAME reaches only its own string.
        assertEquals("one|two|three", Programs.compileAndRun(dir, """
                strings { a: "one" b: "|two|" c: "three" }
                EXP(CALL(NAME _printstr, NAME a))
                EXP(CALL(NAME _printstr, NAME b))
                EXP(CALL(NAME _printstr, NAME c))
                """));
    }
}

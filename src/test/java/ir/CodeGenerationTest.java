/*
 * Compiles small IR programs with -quiet, runs the resulting prog.tac under tac.Exec and compares
 * what each program printed on standard output, all through Programs.compileAndRun. Each test
 * checks one part of code generation: a recursive call, conditional jumps in a loop, the order
 * that SEQ and ESEQ run in, and stores and loads through a block from _malloc.
 */
package ir;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IR programs compiled by ir.Compile and run on the Machine by tac.Exec. */
class CodeGenerationTest {
    /**
     * JUnit gives each test a new empty folder, so one test's prog.ir and prog.tac never meet
     * another's.
     */
    @TempDir
    Path dir;

    /**
     * The argument 5 is read by the main code at MEM(FP - 1) and by fact at FP + 2, so fact(5) =
     * 5*4*3*2*1 = 120; JUMP(NAME _END) keeps the main code from running into fact.
     */
    @Test
    void recursiveCallKeepsTheCallersTemp() throws Exception {
        // k is live across the recursive call, in a register that the callee writes too.
        assertEquals("120", Programs.compileAndRun(dir, """
                EXP(CALL(NAME _printint, CALL(NAME fact, MEM(BINOP(TEMP FP, SUB, CONST 1)))))
                JUMP(NAME _END)
                LABEL fact
                PROLOGUE(1,0)
                MOVE(TEMP k, MEM(BINOP(TEMP FP, ADD, CONST 2)))
                CJUMP(TEMP k, LE, CONST 1, base, rec)
                LABEL base
                MOVE(TEMP RV, CONST 1)
                JUMP(NAME done)
                LABEL rec
                MOVE(TEMP RV, BINOP(TEMP k, MUL, CALL(NAME fact, BINOP(TEMP k, SUB, CONST 1))))
                LABEL done
                EPILOGUE(1,0)
                """, "5"));
    }

    @Test
    void conditionalJumpsTakeEachBranchAndLoop() throws Exception {
        // The loop prints 0, 1 and 2 and leaves at i = 3; then i EQ 3 goes to yes, printing char
        // 89 'Y', and i EQ 4 goes to no, printing char 78 'N', so both outcomes of LT and of EQ
        // are taken.
        assertEquals("012YN", Programs.compileAndRun(dir, """
                MOVE(TEMP i, CONST 0)
                LABEL test
                CJUMP(TEMP i, LT, CONST 3, body, out)
                LABEL body
                EXP(CALL(NAME _printint, TEMP i))
                MOVE(TEMP i, BINOP(TEMP i, ADD, CONST 1))
                JUMP(NAME test)
                LABEL out
                CJUMP(TEMP i, EQ, CONST 3, yes, no)
                LABEL yes
                EXP(CALL(NAME _printchar, CONST 89))
                CJUMP(TEMP i, EQ, CONST 4, yes, no)
                LABEL no
                EXP(CALL(NAME _printchar, CONST 78))
                """));
    }

    /**
     * y = 1 + 10 = 11; then z = 4 is printed inside the ESEQ before the outer call prints z * 2 =
     * 8, which gives 11, 4 and 8 in that order.
     */
    @Test
    void seqAndEseqRunInEvaluationOrder() throws Exception {
        // x is read before the ESEQ on its right assigns it; z is set and printed before its use.
        assertEquals("1148", Programs.compileAndRun(dir, """
                MOVE(TEMP x, CONST 1)
                MOVE(TEMP y, BINOP(TEMP x, ADD, ESEQ(MOVE(TEMP x, CONST 10), TEMP x)))
                EXP(CALL(NAME _printint, TEMP y))
                EXP(CALL(NAME _printint, ESEQ(SEQ(MOVE(TEMP z, CONST 4), EXP(CALL(NAME _printint, TEMP z))),
                                              BINOP(TEMP z, MUL, CONST 2))))
                """));
    }

    @Test
    void mallocBlockIsStoredAndLoaded() throws Exception {
        // Addresses count words, so p + 1 is the block's second word; 72 and 105 are the codes of
        // 'H' and 'i'.
        assertEquals("Hi", Programs.compileAndRun(dir, """
                MOVE(TEMP p, CALL(NAME _malloc, CONST 2))
                MOVE(MEM(TEMP p), CONST 72)
                MOVE(MEM(BINOP(TEMP p, ADD, CONST 1)), CONST 105)
                EXP(CALL(NAME _printchar, MEM(TEMP p)))
                EXP(CALL(NAME _printchar, MEM(BINOP(TEMP p, ADD, CONST 1))))
                """));
    }
}

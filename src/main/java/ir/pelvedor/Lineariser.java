package ir.pelvedor;

import ir.jalnerex.IRExp;
import ir.jalnerex.IRExpBinOp;
import ir.jalnerex.IRExpCall;
import ir.jalnerex.IRExpConst;
import ir.jalnerex.IRExpESeq;
import ir.jalnerex.IRExpMem;
import ir.jalnerex.IRExpName;
import ir.jalnerex.IRExpTemp;
import ir.jalnerex.IRProgram;
import ir.jalnerex.IRStm;
import ir.jalnerex.IRStmCJump;
import ir.jalnerex.IRStmEpilogue;
import ir.jalnerex.IRStmExp;
import ir.jalnerex.IRStmJump;
import ir.jalnerex.IRStmLabel;
import ir.jalnerex.IRStmMoveMem;
import ir.jalnerex.IRStmMoveTemp;
import ir.jalnerex.IRStmNoop;
import ir.jalnerex.IRStmPrologue;
import ir.jalnerex.IRStmSeq;
import ir.jalnerex.util.Visitor;

import java.util.LinkedList;
import java.util.List;

/**
 * Flattens SEQ-free IR so that every operand of a BinOp, Mem or Call becomes a leaf: a Const,
 * Temp, Name or fresh temp holding the lifted value. Only the right-hand side of a MoveTemp, Jump
 * or Exp may keep one compound node at its top.
 */
public class Lineariser implements Visitor<List<IRStm>> {

    /**
     * Result of the most recent expression visit. Callers copy it into a local before visiting the
     * next child, because that visit overwrites it.
     */
    private IRExp lastLiftedExp;

    /** Linearise a given sequence of canonical IR statements. */
    public static List<IRStm> linearise (List<IRStm> stms) {
        List<IRStm> lifted = new LinkedList<IRStm>();

        // One instance serves every statement. This works because each statement visit that
        // reaches expressions sets privileged itself first.
        Lineariser lineariser = new Lineariser();
        for (IRStm stm : stms)
            lifted.addAll(stm.accept(lineariser));

        return lifted;
    }

    /**
     * Static, so names stay unique across instances and calls, e.g. _Linearise@0, then
     * _Linearise@1. The prefix differs from SEQLifter's, so the two passes never choose the same
     * name.
     */
    private static int tempCounter = 0;
    /**
     * Method that generates a fresh temp variable, to lift expressions into.
     * WARNING: will produce illegal variable names for the machine (start with
     * an underscore) so these should only occur in intermediate stages
     * of code generation (should get coloured away, substituted or spilled
     * to the stack - all of which should result in valid registers/memory
     * locations at least).
     */
    private String freshTemp () {
        return "_Linearise@" + tempCounter++;
    }

    private <T> List<T> singleton(T x) {
        List<T> l = new LinkedList<T>();
        l.add(x);
        return l;
    }

    /**
     * Temps can always be lifted - flag used to decide whether a binary
     * operation is at the top-level and rhs of a L{IRStmMoveTemp}, L{IRStmJump},
     * L{IRStmExp}, which can thus be preserved.
     * Recursive calls to L{accept} are also used to pass down this flag (so children should have false by default).
     */
    private boolean privileged;

    public List<IRStm> visit (IRProgram program) {
        List<IRStm> ss = new LinkedList<IRStm>();

        for (IRStm stm : program.stms) {
            privileged = false;
            ss.addAll(stm.accept(this));
        }

        return ss;
    }

    public List<IRStm> visit (IRStmMoveMem moveMem) {
        // Neither operand keeps a compound form: each BinOp, Mem or Call inside it is first moved
        // into a fresh temp.
        privileged = false;

        List<IRStm> ss1 = moveMem.e1.accept(this);
        IRExp e1 = lastLiftedExp;
        List<IRStm> ss2 = moveMem.e2.accept(this);
        IRExp e2 = lastLiftedExp;
        ss1.addAll(ss2);
        ss1.add(new IRStmMoveMem(e1, e2));

        return ss1;
    }

    public List<IRStm> visit (IRStmMoveTemp moveTemp) {
        // can skip some lifting if IRExpBinOp
        privileged = true;

        // Example: MOVE(t, a + b * c) becomes MOVE(_Linearise@n, b * c); MOVE(t, a +
        // _Linearise@n).
        List<IRStm> ss = moveTemp.e.accept(this);
        ss.add(new IRStmMoveTemp(moveTemp.name, lastLiftedExp));

        return ss;
    }

    public List<IRStm> visit (IRStmJump jump) {
        // can skip some lifting if IRExpBinOp
        privileged = true;

        List<IRStm> ss = jump.target.accept(this);
        ss.add(new IRStmJump(lastLiftedExp));

        return ss;
    }

    public List<IRStm> visit (IRStmCJump cjump) {
        // Both compared operands end up as leaves, with their computations moved into statements
        // placed before the jump.
        privileged = false;

        List<IRStm> ss1 = cjump.e1.accept(this);
        IRExp e1 = lastLiftedExp;
        List<IRStm> ss2 = cjump.e2.accept(this);
        IRExp e2 = lastLiftedExp;

        ss1.addAll(ss2);
        ss1.add(new IRStmCJump(e1, cjump.op, e2, cjump.trueLabel, cjump.falseLabel));

        return ss1;
    }

    public List<IRStm> visit (IRStmLabel label) {
        return singleton(label);
    }

    public List<IRStm> visit (IRStmSeq seq) {
        throw new IllegalStateException("Unexpected SEQ (lineariser called before SEQ-lifter?)");
    }

    public List<IRStm> visit (IRStmExp exp) {
        // can skip some lifting if IRExpBinOp
        privileged = true;

        List<IRStm> ss = exp.e.accept(this);
        ss.add(new IRStmExp(lastLiftedExp));

        return ss;
    }

    public List<IRStm> visit (IRStmPrologue prologue) {
        return singleton(prologue);
    }

    public List<IRStm> visit (IRStmEpilogue epilogue) {
        return singleton(epilogue);
    }

    public List<IRStm> visit (IRStmNoop noop) {
        return singleton(noop);
    }

    public List<IRStm> visit (IRExpConst e) {
        lastLiftedExp = e;
        return new LinkedList<IRStm>();
    }

    public List<IRStm> visit (IRExpBinOp e) {
        // Read the flag before clearing it. Children must see false, so that only this top-level
        // node can stay in place.
        boolean keep = privileged;
        privileged = false;

        List<IRStm> ss1 = e.e1.accept(this);
        IRExp e1 = lastLiftedExp;
        List<IRStm> ss2 = e.e2.accept(this);
        IRExp e2 = lastLiftedExp;

        // Statements from e1 come before those from e2, keeping left-to-right evaluation order.
        ss1.addAll(ss2);
        IRExp binop = new IRExpBinOp(e1, e.op, e2);
        if (keep) {
            lastLiftedExp = binop;
        } else {
            String x = freshTemp();
            ss1.add(new IRStmMoveTemp(x, binop));
            lastLiftedExp = new IRExpTemp(x);
        }

        return ss1;
    }

    public List<IRStm> visit (IRExpMem e) {
        boolean keep = privileged;
        privileged = false;

        List<IRStm> ss = e.e.accept(this);
        IRExp load = new IRExpMem(lastLiftedExp);
        if (keep) {
            lastLiftedExp = load;
        } else {
            String x = freshTemp();
            ss.add(new IRStmMoveTemp(x, load));
            lastLiftedExp = new IRExpTemp(x);
        }

        return ss;
    }

    public List<IRStm> visit (IRExpTemp e) {
        lastLiftedExp = e;
        return new LinkedList<IRStm>();
    }

    public List<IRStm> visit (IRExpCall e) {
        boolean keep = privileged;
        privileged = false;

        // The function expression is handled before the arguments, and the arguments left to
        // right, so their lifted statements keep that order.
        List<IRStm> ss = e.f.accept(this);
        IRExp f = lastLiftedExp;

        List<IRExp> args = new LinkedList<IRExp>();
        for (IRExp arg : e.args) {
            ss.addAll(arg.accept(this));
            args.add(lastLiftedExp);
        }
        IRExp call = new IRExpCall(f, args);
        if (keep) {
            lastLiftedExp = call;
        } else {
            String x = freshTemp();
            ss.add(new IRStmMoveTemp(x, call));
            lastLiftedExp = new IRExpTemp(x);
        }

        return ss;
    }

    public List<IRStm> visit (IRExpName e) {
        lastLiftedExp = e;
        return new LinkedList<IRStm>();
    }

    public List<IRStm> visit (IRExpESeq e) {
        throw new IllegalStateException("Unexpected ESEQ (lineariser called before SEQ-lifter?)");
    }

}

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * TODO: notes about lifting out of cjumps (e1 op e2 - e1 and e2 can
 * introduce new statem blocks, but e1 op e2 and t cannot be interleaved...
 * can we still lift out all statem sequences from an ir program by
 * returning and augmenting a list of statements?
 */
public class SEQLifter implements Visitor<List<IRStm>> {

    /**
     * Result of the most recent expression visit; it is overwritten by the next child visit.
     */
    private IRExp lastLiftedExp;

    /** Lift ESEQ and SEQ nodes out of a given sequence of canonical IR statements. */
    public static List<IRStm> lift (List<IRStm> stms) {
        List<IRStm> lifted = new LinkedList<IRStm>();

        // A new instance per statement; the static counter still keeps temp names unique.
        for (IRStm stm : stms)
            lifted.addAll(stm.accept(new SEQLifter()));

        return lifted;
    }

    /**
     * Static counter giving _ESEQlift@0, _ESEQlift@1 and so on. The prefix is distinct from the
     * Lineariser's.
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
        return "_ESEQlift@" + tempCounter++;
    }

    private <T> List<T> singleton(T x) {
        List<T> l = new LinkedList<T>();
        l.add(x);
        return l;
    }

    public List<IRStm> visit (IRProgram program) {
        List<IRStm> ss = new LinkedList<IRStm>();

        for (IRStm stm : program.stms) {
            ss.addAll(stm.accept(this));
        }

        return ss;
    }

    public List<IRStm> visit (IRStmMoveMem moveMem) {
        List<IRStm> ss1 = moveMem.e1.accept(this);
        IRExp e1 = lastLiftedExp;
        List<IRStm> ss2 = moveMem.e2.accept(this);
        IRExp e2 = lastLiftedExp;
        // Statements lifted from e2 run after e1 is computed but before the store, so they could
        // change a temp or memory that e1 reads. To prevent this, e1 is first evaluated into a
        // fresh temp. When e2 lifted nothing, e1 is used in place.
        if (ss2.isEmpty()) {
            ss1.add(new IRStmMoveMem(e1, e2));
        } else {
            String x = freshTemp();
            ss1.add(new IRStmMoveTemp(x, e1));
            ss1.addAll(ss2);
            ss1.add(new IRStmMoveMem(new IRExpTemp(x), e2));
        }

        return ss1;
    }

    public List<IRStm> visit (IRStmMoveTemp moveTemp) {
        List<IRStm> ss = moveTemp.e.accept(this);
        ss.add(new IRStmMoveTemp(moveTemp.name, lastLiftedExp));

        return ss;
    }

    public List<IRStm> visit (IRStmJump jump) {
        List<IRStm> ss = jump.target.accept(this);
        ss.add(new IRStmJump(lastLiftedExp));

        return ss;
    }

    public List<IRStm> visit (IRStmCJump cjump) {
        List<IRStm> ss1 = cjump.e1.accept(this);
        IRExp e1 = lastLiftedExp;
        List<IRStm> ss2 = cjump.e2.accept(this);
        IRExp e2 = lastLiftedExp;

        // Same saving as in MoveMem: e1 is evaluated into a temp before e2's statements can change
        // what it reads.
        if (ss2.isEmpty()) {
            ss1.add(new IRStmCJump(e1, cjump.op, e2, cjump.trueLabel, cjump.falseLabel));
        } else {
            String x = freshTemp();
            ss1.add(new IRStmMoveTemp(x, e1));
            ss1.addAll(ss2);
            ss1.add(new IRStmCJump(new IRExpTemp(x), cjump.op, e2, cjump.trueLabel, cjump.falseLabel));
        }

        return ss1;
    }

    public List<IRStm> visit (IRStmLabel label) {
        return singleton(label);
    }

    public List<IRStm> visit (IRStmSeq seq) {
        // Statements from tree1 run before those from tree2; nested sequences flatten into one
        // list.
        List<IRStm> ss1 = seq.tree1.accept(this);
        List<IRStm> ss2 = seq.tree2.accept(this);

        ss1.addAll(ss2);
        return ss1;
    }

    public List<IRStm> visit (IRStmExp exp) {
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
        List<IRStm> ss1 = e.e1.accept(this);
        IRExp e1 = lastLiftedExp;
        List<IRStm> ss2 = e.e2.accept(this);
        IRExp e2 = lastLiftedExp;
        // A constant cannot be changed by e2's statements, so it needs no temp. No e1 needs one
        // when e2 lifted nothing.
        if (e1 instanceof IRExpConst || ss2.isEmpty()) {
            ss1.addAll(ss2);
            lastLiftedExp = new IRExpBinOp(e1, e.op, e2);
        } else {
            String x = freshTemp();
            ss1.add(new IRStmMoveTemp(x, e1));
            ss1.addAll(ss2);
            lastLiftedExp = new IRExpBinOp(new IRExpTemp(x), e.op, e2);
        }

        return ss1;
    }

    public List<IRStm> visit (IRExpMem e) {
        List<IRStm> ss = e.e.accept(this);
        // The address statements simply precede the load, and nothing runs between them and it.
        lastLiftedExp = new IRExpMem(lastLiftedExp);

        return ss;
    }

    public List<IRStm> visit (IRExpTemp e) {
        lastLiftedExp = e;
        return new LinkedList<IRStm>();
    }

    public List<IRStm> visit (IRExpCall e) {
        List<IRStm> ssf = e.f.accept(this);
        IRExp f = lastLiftedExp;

        List<IRStm> ssargs = new LinkedList<IRStm>();
        // Example: CALL(f, a, ESEQ(s, b)) yields MOVE(x, a); s, with CALL(f, x, b) as the result.
        // The last argument never needs a temp.
        IRExp[] args = new IRExp[e.args.size()];

        // lift from last to first: an argument is saved to a temp if any
        // later argument introduces statements
        for (int i = args.length - 1; i >= 0; i--) {
            List<IRStm> ssi = e.args.get(i).accept(this);
            IRExp ei = lastLiftedExp;
            if (ssargs.isEmpty()) {
                args[i] = ei;
            } else {
                String x = freshTemp();
                ssi.add(new IRStmMoveTemp(x, ei));
                args[i] = new IRExpTemp(x);
            }
            // insert these statements *before* ssargs
            ssi.addAll(ssargs);
            ssargs = ssi;
        }

        // Copied into an ArrayList so the argument list is resizable rather than a fixed-size view
        // of the array.
        lastLiftedExp = new IRExpCall(f, new ArrayList<IRExp>(Arrays.asList(args)));
        // Statements from f run before all argument statements.
        ssf.addAll(ssargs);
        return ssf;
    }

    public List<IRStm> visit (IRExpName e) {
        lastLiftedExp = e;
        return new LinkedList<IRStm>();
    }

    public List<IRStm> visit (IRExpESeq e) {
        // The statement part runs before any statements lifted from the value part. The value that
        // e.e leaves in lastLiftedExp is the result of the whole ESEQ.
        List<IRStm> ss = e.s.accept(this);
        List<IRStm> sse = e.e.accept(this);
        ss.addAll(sse);
        return ss;
    }

}

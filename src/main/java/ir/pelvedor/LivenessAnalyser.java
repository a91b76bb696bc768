/*
 * Computes, for each CFG vertex, the set of temps live on entry by backward dataflow: a
 * statement's set is the union of its successors' sets, minus the temp a MoveTemp writes, plus the
 * temps its expressions read. The constructor starts every set empty and repeats propagation
 * passes until one changes nothing. FreeVars supplies the read temps and leaves out exposed
 * registers, so these never appear in any live set. Results stay in liveSets, keyed by vertex
 * index.
 */
package ir.pelvedor;

import zaltator.ZaltaTor;

import ir.jalnerex.IRExp;
import ir.jalnerex.IRExpBinOp;
import ir.jalnerex.IRExpCall;
import ir.jalnerex.IRExpConst;
import ir.jalnerex.IRExpESeq;
import ir.jalnerex.IRExpMem;
import ir.jalnerex.IRExpName;
import ir.jalnerex.IRExpTemp;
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
import ir.jalnerex.util.VisitorAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Computes liveness at the entrance to each node in the CFG.
 */
class LivenessAnalyser {
    private CFG cfg;
    private FreeVars fv;

    public Map<Integer, Set<String>> liveSets;

    public LivenessAnalyser (CFG cfg) {
        this.cfg = cfg;
        fv = new FreeVars();

        initialiseLiveSets();

        // iteratively propagate liveness information until a fixpoint is reached
        Propagator propagator = new Propagator();

        ZaltaTor.debugPrint(this, null, "Propagating live sets");
        boolean stable = false;
        // Each pass starts from the sets left by the previous one. The loop exits only after a
        // pass in which no vertex's set changed.
        while (!stable) {
            if (!stable) ZaltaTor.debugPrint(".");
            stable = !propagator.propagate();
        }
        ZaltaTor.debugPrintln(" stable.");
    }

    private void initialiseLiveSets () {
        // initialise all live sets to empty
        liveSets = new HashMap<Integer, Set<String>>();
        // The dummy end node at index cfg.length keeps an empty set because propagate skips it, so
        // nothing is live after the last statement.
        liveSets.put(cfg.length, new HashSet<String>());
        for (Integer i : cfg.vertices)
            liveSets.put(i, new HashSet<String>());
    }

    private Set<String> fv (IRExp e) {
        return e.accept(fv);
    }

    /**
     * One step of propagation / liveness computation.
     */
    private class Propagator extends VisitorAdapter<Boolean> {
        /**
         * The visit methods take no index, so propagate stores the current vertex here before
         * dispatching each statement.
         */
        int vertex = cfg.length;

        /**
         * @return Boolean indicating whether any modifications were made.
         */
        public boolean propagate () {
            boolean modified = false;

            // Sets are replaced in place during a pass, so a vertex visited later in the same pass
            // already sees any set updated earlier in that pass.
            for (Integer i : cfg.vertices) {
                vertex = i;

                // skip dummy end node
                if (vertex == cfg.length) continue;

                // The statement for a vertex is found at the same index in cfg.codeSequence.
                IRStm stm = cfg.codeSequence.get(vertex);

                // propagate through expressions
                if (stm.accept(this)) modified = true;
            }

            return modified;
        }

        /**
         * Get the current liveset at a given cfg vertex - ie live on entry to the
         * successors of the vertex.
         */
        private Set<String> liveSet (int i) {
            Set<String> s = new HashSet<String>();
            // Each successor must already have an entry, which initialiseLiveSets provides; a
            // fresh set is built so the caller can change it without touching stored sets.
            for (Integer j : cfg.succs(i))
                s.addAll(liveSets.get(j));
            return s;
        }

        /**
         * Update the live set for a given program point (cfg vertex).
         *
         * @return True if the liveset was modified, false otherwise.
         */
        private boolean update (int i, Set<String> s) {
            // Sets are compared by content, so a rebuilt but equal set counts as no change and
            // lets the fixpoint be reached.
            if (s.equals(liveSets.get(i))) {
                return false;
            } else {
                liveSets.put(i, s);
                return true;
            }
        }

        public Boolean visit (IRStmMoveMem moveMem) {
            Set<String> s = liveSet(vertex);
            // in[n] = out[n] + fv(e1) + fv(e2)
            s.addAll(fv(moveMem.e1));
            s.addAll(fv(moveMem.e2));
            return update(vertex, s);
        }

        public Boolean visit (IRStmMoveTemp moveTemp) {
            Set<String> s = liveSet(vertex);
            // in[n] = out[n] - def(e) + fv(e)
            s.remove(moveTemp.name);
            s.addAll(fv(moveTemp.e));
            return update(vertex, s);
        }

        public Boolean visit (IRStmJump jump) {
            Set<String> s = liveSet(vertex);
            s.addAll(fv(jump.target));
            return update(vertex, s);
        }

        public Boolean visit (IRStmCJump cjump) {
            Set<String> s = liveSet(vertex);
            s.addAll(fv(cjump.e1));
            s.addAll(fv(cjump.e2));
            return update(vertex, s);
        }

        public Boolean visit (IRStmLabel label) {
            // After linearisation, labels and SEQ nodes are not expected at CFG vertices, so
            // meeting one stops the analysis.
            throw new Error("LABEL at cfg vertex: " + vertex);
        }

        public Boolean visit (IRStmSeq seq) {
            throw new Error("SEQ at cfg vertex: " + vertex);
        }

        public Boolean visit (IRStmExp exp) {
            Set<String> s = liveSet(vertex);
            s.addAll(fv(exp.e));
            return update(vertex, s);
        }

        public Boolean visit (IRStmPrologue prologue) {
            // Prologue, epilogue and no-op read no temps here, so their entry set equals the union
            // of their successors' sets.
            Set<String> s = liveSet(vertex);
            return update(vertex, s);
        }

        public Boolean visit (IRStmEpilogue epilogue) {
            Set<String> s = liveSet(vertex);
            return update(vertex, s);
        }

        public Boolean visit (IRStmNoop noop) {
            Set<String> s = liveSet(vertex);
            return update(vertex, s);
        }
    }

    private class FreeVars extends VisitorAdapter<Set<String>> {

        public Set<String> visit (IRExpConst e) {
            return new HashSet<String>();
        }

        public Set<String> visit (IRExpBinOp binOp) {
            // Each visit returns a new set, so adding the right operand's temps to the left's set
            // alters no other result.
            Set<String> fv = binOp.e1.accept(this);
            fv.addAll(binOp.e2.accept(this));
            return fv;
        }

        public Set<String> visit (IRExpMem mem) {
            return mem.e.accept(this);
        }

        public Set<String> visit (IRExpTemp temp) {
            // exposed registers are not counted as free variables
            Set<String> fv = new HashSet<String>();
            if (!Compiler.isExposed(temp.name))
                fv.add(temp.name);
            return fv;
        }

        public Set<String> visit (IRExpCall call) {
            // A call reads the temps in its function expression and in every argument; nothing is
            // treated as written by the call.
            Set<String> fv = call.f.accept(this);
            for (IRExp e : call.args) {
                fv.addAll(e.accept(this));
            }
            return fv;
        }

        public Set<String> visit (IRExpName name) {
            return new HashSet<String>();
        }

        public Set<String> visit (IRExpESeq eseq) {
            throw new Error("ESEQ nodes must be lifted out before liveness analysis.");
        }
    }

}

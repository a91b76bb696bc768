/*
 * Ordered pair of statements, tree1 then tree2; nesting pairs builds longer sequences, as the tree
 * printer's seqify does.
 */
package ir.jalnerex;

import ir.jalnerex.util.Visitor;

public class IRStmSeq extends IRStm {
    public final IRStm tree1;
    public final IRStm tree2;
    public IRStmSeq(IRStm tree1, IRStm tree2) {
        this.tree1 = tree1;
        this.tree2 = tree2;
    }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

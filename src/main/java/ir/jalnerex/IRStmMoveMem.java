package ir.jalnerex;

import ir.jalnerex.util.Visitor;

/**
 * Stores e2 at the address e1, printed as "MOVE(MEM(e1), e2)". e1 is the bare address.
 */
public class IRStmMoveMem extends IRStm {
    public final IRExp e1;
    public final IRExp e2;
    public IRStmMoveMem(IRExp e1, IRExp e2) {
        this.e1 = e1;
        this.e2 = e2;
    }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

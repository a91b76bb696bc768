package ir.jalnerex;

import ir.jalnerex.util.Visitor;

/**
 * Applies op to e1 and e2, printed as "BINOP(e1, op, e2)".
 */
public class IRExpBinOp extends IRExp {
    public final IRExp e1;
    public final IROp op;
    public final IRExp e2;
    public IRExpBinOp(IRExp e1, IROp op, IRExp e2) {
        this.e1 = e1;
        this.op = op;
        this.e2 = e2;
    }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

/*
 * Conditional jump that compares e1 with e2 using op and names one label for a true result and one
 * for a false result; the constructor takes e1, op, e2, then the two labels.
 */
package ir.jalnerex;

import ir.jalnerex.util.Visitor;

public class IRStmCJump extends IRStm {
    public final String trueLabel;
    public final String falseLabel;
    public final IRExp e1;
    public final IRExp e2;
    public final IROp op;
    public IRStmCJump(IRExp e1, IROp op, IRExp e2,
            String trueLabel, String falseLabel) {
        this.e1 = e1;
        this.op = op;
        this.e2 = e2;
        this.trueLabel = trueLabel;
        this.falseLabel = falseLabel;
    }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

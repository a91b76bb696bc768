package ir.jalnerex;

import ir.jalnerex.util.Visitor;

/**
 * Evaluates e for its side effects, printed as "EXP(e)".
 */
public class IRStmExp extends IRStm {
    public final IRExp e;
    public IRStmExp(IRExp e) {
        this.e = e;
    }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

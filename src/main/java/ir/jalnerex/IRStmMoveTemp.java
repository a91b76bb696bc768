package ir.jalnerex;

import ir.jalnerex.util.Visitor;

/**
 * Assigns e to the temp name, printed as "MOVE(TEMP name, e)".
 */
public class IRStmMoveTemp extends IRStm {
    public final String name;
    public final IRExp e;
    public IRStmMoveTemp(String name, IRExp e) {
        this.name = name;
        this.e = e;
    }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

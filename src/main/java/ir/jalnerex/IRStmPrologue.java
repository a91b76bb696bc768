/*
 * Statement carrying a parameter count and a local count, printed as PROLOGUE(params,locals); it
 * has the same fields as the epilogue node.
 */
package ir.jalnerex;

import ir.jalnerex.util.Visitor;

public class IRStmPrologue extends IRStm {
    public final int params;
    public final int locals;
    public IRStmPrologue(int params, int locals) {
        this.params = params;
        this.locals = locals;
    }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

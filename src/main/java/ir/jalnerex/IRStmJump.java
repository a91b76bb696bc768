/*
 * Unconditional jump whose target is an arbitrary expression rather than a label string.
 */
package ir.jalnerex;

import ir.jalnerex.util.Visitor;

public class IRStmJump extends IRStm {
    public final IRExp target;
    public IRStmJump(IRExp target) {
        this.target = target;
    }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

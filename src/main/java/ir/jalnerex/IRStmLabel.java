package ir.jalnerex;

import ir.jalnerex.util.Visitor;

/**
 * Marks the position of the next statement, printed as "LABEL label".
 */
public class IRStmLabel extends IRStm {
    public final String label;
    public IRStmLabel(String label) {
        this.label = label;
    }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

/*
 * Integer constant expression node, printed by both printers as CONST followed by n.
 */
package ir.jalnerex;

import ir.jalnerex.util.Visitor;

public class IRExpConst extends IRExp {
    public final int n;
    public IRExpConst(int value) { this.n = value; }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

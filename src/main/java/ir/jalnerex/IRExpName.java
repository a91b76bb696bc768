/*
 * Expression node that refers to a label by its name, printed as NAME followed by the label.
 */
package ir.jalnerex;

import ir.jalnerex.util.Visitor;

public class IRExpName extends IRExp {
    public final String labelName;
    public IRExpName(String labelName) {
        this.labelName = labelName;
    }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

package ir.jalnerex;

import ir.jalnerex.util.Visitor;

/**
 * The word at the address e, printed as "MEM(e)".
 */
public class IRExpMem extends IRExp {
    public final IRExp e;
    public IRExpMem(IRExp e) {
        this.e = e;
    }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

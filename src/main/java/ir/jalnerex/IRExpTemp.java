package ir.jalnerex;

import ir.jalnerex.util.Visitor;

/**
 * A temp or an exposed register (FP, RV, SP), printed as "TEMP name".
 */
public class IRExpTemp extends IRExp {
    public final String name;
    public IRExpTemp(String name) {
        this.name = name;
    }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

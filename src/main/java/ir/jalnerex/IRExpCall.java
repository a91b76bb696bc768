/*
 * Call expression node holding the function expression f and its argument expressions.
 */
package ir.jalnerex;

import ir.jalnerex.util.Visitor;

import java.util.Arrays;
import java.util.List;

public class IRExpCall extends IRExp {
    public final IRExp f;
    public final List<IRExp> args;
    
    public IRExpCall(IRExp f, List<IRExp> args) {
        this.f = f;
        this.args = args;
    }
    
    public IRExpCall(IRExp f, IRExp... args) {
        // Arrays.asList wraps the varargs array, so this argument list is fixed-size and backed by
        // that array.
        this(f, Arrays.asList(args));
    }
    
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

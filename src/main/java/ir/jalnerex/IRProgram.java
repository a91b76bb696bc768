/*
 * Root of an IR program: named string definitions plus the top-level statement list that the
 * printers walk in order.
 */
package ir.jalnerex;

import ir.jalnerex.util.Visitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IRProgram {
    public final Map<String, String> stringDefs = new HashMap<>();
    public final List<IRStm> stms;
    public IRProgram(Map<String, String> stringDefs, List<IRStm> stms) {
        // The entries are copied into this program's own map, so later edits to the caller's map
        // don't reach it; the statement list is kept by reference.
        this.stringDefs.putAll(stringDefs);
        this.stms = stms;
    }
    public IRProgram(List<IRStm> stms) {
        this(new HashMap<>(), stms);
    }
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

package ir.jalnerex;

import ir.jalnerex.util.Visitor;

/**
 * Runs s, then gives the value of e, printed as "ESEQ(s, e)".
 */
public class IRExpESeq extends IRExp {
    public final IRStm s;
    public final IRExp e;
    public IRExpESeq(IRStm s, IRExp e) {
        this.s = s;
        this.e = e;
    }
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    }
}

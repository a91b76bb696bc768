/*
 * Base type for IR statement nodes, which dispatch to a Visitor through accept.
 */
package ir.jalnerex;

import ir.jalnerex.util.Visitor;

public abstract class IRStm {   
    public abstract <T> T accept(Visitor<T> v);
}

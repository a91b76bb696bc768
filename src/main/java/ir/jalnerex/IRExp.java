/*
 * Base type for IR expression nodes, which dispatch to a Visitor through accept.
 */
package ir.jalnerex;

import ir.jalnerex.util.Visitor;

public abstract class IRExp {   
    public abstract <T> T accept(Visitor<T> v);
}

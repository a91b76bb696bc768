/*
 * Statement that does nothing; the tree printer also uses it to stand for an empty statement list.
 */
package ir.jalnerex;

import ir.jalnerex.util.Visitor;

public class IRStmNoop extends IRStm {
    @Override
    public <T> T accept(Visitor<T> v) {
        return v.visit(this);
    } 
}

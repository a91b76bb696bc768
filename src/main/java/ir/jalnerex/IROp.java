package ir.jalnerex;

/**
 * The operator of a BINOP or the comparison of a CJUMP, printed by its constant name.
 */
public enum IROp { LT, LE, EQ, ADD, SUB, MUL, DIV };

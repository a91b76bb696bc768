package ir.jalnerex;

/**
 * Used as the comparison in CJUMP and printed by its constant name.
 */
public enum IROp { LT, LE, EQ, ADD, SUB, MUL, DIV };

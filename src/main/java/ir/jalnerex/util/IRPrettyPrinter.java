/*
 * Renders IR nodes as text: each top-level statement goes on its own line, nested nodes print
 * inline, and only SEQ and ESEQ break across lines. All layout state belongs to the instance.
 * printInline adds the length of each piece it prints to indent, and indentStack saves those
 * columns so that a SEQ's second child and its closing parenthesis line up under its opening. Each
 * static prettyPrint call makes a fresh printer with line numbers off, so indent state is never
 * shared between calls.
 */
package ir.jalnerex.util;

import ir.jalnerex.IRExp;
import ir.jalnerex.IRExpBinOp;
import ir.jalnerex.IRExpCall;
import ir.jalnerex.IRExpConst;
import ir.jalnerex.IRExpESeq;
import ir.jalnerex.IRExpMem;
import ir.jalnerex.IRExpName;
import ir.jalnerex.IRExpTemp;
import ir.jalnerex.IRProgram;
import ir.jalnerex.IRStm;
import ir.jalnerex.IRStmCJump;
import ir.jalnerex.IRStmEpilogue;
import ir.jalnerex.IRStmExp;
import ir.jalnerex.IRStmJump;
import ir.jalnerex.IRStmLabel;
import ir.jalnerex.IRStmMoveMem;
import ir.jalnerex.IRStmMoveTemp;
import ir.jalnerex.IRStmNoop;
import ir.jalnerex.IRStmPrologue;
import ir.jalnerex.IRStmSeq;

import java.io.PrintStream;
import java.util.LinkedList;

/**
 * A pretty printer for the IR AST.
 */
public class IRPrettyPrinter implements Visitor<Void> {
    private PrintStream out;
    /**
     * Starts at 3 for each top-level statement and grows by the length of every inline print, so
     * it marks the column where aligned continuation text should start.
     */
    private int indent; // How many spaces to indent
    /**
     * Each SEQ or ESEQ pushes twice and pops twice, so the stack is back to its earlier depth once
     * that node is printed.
     */
    private LinkedList<Integer> indentStack; // Stack of indents to pop when finished with a
    // parenthesized expression
    private boolean number; // Whether to put line numbers in the output
    /**
     * Reset to 1 in visit(IRProgram) and incremented for each top-level statement, whether or not
     * numbers are printed.
     */
    private int lineNumber; // When outputting line numbers, what to output next for a line number
    
    public IRPrettyPrinter(PrintStream out, boolean number) {
        this.out = out;
        this.number = number;
        // Matches the three spaces that visit(IRProgram) prints before each top-level statement
        // that is not a label.
        this.indent = 3;
        this.indentStack = new LinkedList<>();
    }
    
    public IRPrettyPrinter() { this(System.out, false); }
    
    public static void prettyPrint(PrintStream out, IRProgram p) {
        p.accept(new IRPrettyPrinter(out, false));
    }
    public static void prettyPrint(PrintStream out, IRStm stm) {
        stm.accept(new IRPrettyPrinter(out, false));
    }
    public static void prettyPrint(PrintStream out, IRExp e) {
        e.accept(new IRPrettyPrinter(out, false));
    }
    
    // Print s inline, updating indent and not adding a line break
    private void printInline(String s) {
        // s must not contain a line break, because indent only ever grows by the length of s.
        indent += s.length();
        out.print(s);
    }
    
    // Push current indent onto stack
    private void pushIndent() {
        indentStack.push(indent);
    }
    
    // Pop indent off stack and make it the current indent
    private void popIndent() {
        // LinkedList.pop throws NoSuchElementException on an empty stack, so every popIndent must
        // follow a matching pushIndent.
        indent = indentStack.pop();
    }
    
    // Indent to the current indentation level
    private void indent() {
        // Prints spaces without changing indent, so repeated calls at the same level line up.
        for (int i = 0; i < indent; i++)
            out.print(" ");
    }

    @Override
    public Void visit(IRProgram irp) {
        // The string block is printed only when there are definitions. HashMap iteration does not
        // fix the order of entries, and each value is put between double quotes exactly as stored.
        if (!irp.stringDefs.isEmpty()) {
            out.println("strings {");
            for (String name : irp.stringDefs.keySet()) {
                out.print("  " + name + ": ");
                out.println('"' + irp.stringDefs.get(name) + '"');
            }
            out.println("}");
            out.println();
        }
        lineNumber = 1;
        for (IRStm stm : irp.stms) {
            // Reset for each statement so that growth from the previous line's inline prints does
            // not carry over.
            indent = 3;
            // The number prefix is printed before the indentation and is not added to indent.
            if (number)
                out.print(lineNumber + ": ");
            // Don't indent statements that are a single label
            if (!(stm instanceof IRStmLabel))
                indent();
            stm.accept(this);
            out.println();
            lineNumber++;
        }
        return null;
    }

    @Override
    public Void visit(IRStmMoveMem irmm) {
        printInline("MOVE(MEM(");
        irmm.e1.accept(this);
        printInline("), ");
        irmm.e2.accept(this);
        printInline(")");
        return null;
    }

    @Override
    public Void visit(IRStmMoveTemp irmr) {
        printInline("MOVE(TEMP " + irmr.name + ", ");
        irmr.e.accept(this);
        printInline(")");
        return null;
    }

    @Override
    public Void visit(IRStmJump irj) {
        printInline("JUMP(");
        irj.target.accept(this);
        printInline(")");
        return null;
    }

    @Override
    public Void visit(IRStmNoop n) {
        printInline("NOOP");
        return null;
    }

    @Override
    public Void visit(IRStmCJump ircj) {
        printInline("CJUMP(");
        ircj.e1.accept(this);
        // The operator prints as its enum constant name.
        printInline(", " + ircj.op + ", ");
        ircj.e2.accept(this);
        // The two labels print as bare strings after the operands.
        printInline(", " + ircj.trueLabel + ", " + ircj.falseLabel + ")");
        return null;
    }

    @Override
    public Void visit(IRStmExp ire) {
        printInline("EXP(");
        ire.e.accept(this);
        printInline(")");
        return null;
    }

    @Override
    public Void visit(IRStmLabel irl) {
        printInline("LABEL " + irl.label);
        return null;
    }

    /**
     * Example at indent 3: SEQ raises indent to 6 and saves it, and ( raises it to 7 and saves it.
     * tree1 prints from column 7. After the comma and line break, indent drops back to 7, so tree2
     * starts under tree1. indent then drops to 6, so ) sits under (.
     */
    @Override
    public Void visit(IRStmSeq irs) {
        printInline("SEQ");
        pushIndent();
        printInline("(");
        pushIndent();
        irs.tree1.accept(this);
        out.println(",");
        popIndent();
        indent();
        irs.tree2.accept(this);
        out.println();
        popIndent();
        indent();
        printInline(")");
        return null;
    }

    @Override
    public Void visit(IRStmPrologue irpro) {
        // No space follows the comma, matching the epilogue format.
        printInline("PROLOGUE(" + irpro.params + "," + irpro.locals + ")");
        return null;
    }

    @Override
    public Void visit(IRStmEpilogue irepi) {
        printInline("EPILOGUE(" + irepi.params + "," + irepi.locals + ")");
        return null;
    }

    @Override
    public Void visit(IRExpConst ec) {
        printInline("CONST " + ec.n);
        return null;
    }

    @Override
    public Void visit(IRExpBinOp ebo) {
        printInline("BINOP(");
        ebo.e1.accept(this);
        printInline(", " + ebo.op + ", ");
        ebo.e2.accept(this);
        printInline(")");
        return null;
    }

    @Override
    public Void visit(IRExpMem em) {
        printInline("MEM(");
        em.e.accept(this);
        printInline(")");
        return null;
    }

    @Override
    public Void visit(IRExpTemp et) {
        printInline("TEMP " + et.name);
        return null;
    }

    @Override
    public Void visit(IRExpCall ec) {
        printInline("CALL(");
        ec.f.accept(this);
        // Each argument is preceded by a comma; with no arguments the output is CALL( f ) with
        // nothing after f.
        for (IRExp x : ec.args) {
            printInline(", ");
            x.accept(this);
        }
        printInline(")");
        return null;
    }

    @Override
    public Void visit(IRExpName en) {
        printInline("NAME " + en.labelName);
        return null;
    }

    /**
     * Same two-line layout as SEQ, with the statement s on the first line and the expression e
     * aligned beneath it.
     */
    @Override
    public Void visit(IRExpESeq es) {
        printInline("ESEQ");
        pushIndent();
        printInline("(");
        pushIndent();
        es.s.accept(this);
        out.println(",");
        popIndent();
        indent();
        es.e.accept(this);
        out.println();
        popIndent();
        indent();
        printInline(")");
        return null;
    }
}

/*
 * Turns an IR node into nested object-literal text of the form text: { name: ... }, children:
 * [...] and writes it into an HTML template read from the classpath. The visitor works bottom-up:
 * each visit builds its children's strings first and then wraps them with treeify. A program is
 * first folded into a right-nested chain of SEQ nodes so that the tree has a single root.
 * writeJson then copies the template line by line, replacing any line that is exactly %JSON with
 * the built text.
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

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.List;

/**
 * Prints an IR AST as JSON
 */
public class IRTreePrinter implements Visitor<String> {
    /**
     * A relative name for getResourceAsStream, so it is looked up in this class's package on the
     * classpath.
     */
    private static final String TEMPLATE_PATH = "tree-template.html";

    /**
     * Pretty prints ast as an html file which dumps its tree structure into a file
     * with the given name.
     */
    public static void treePrint(Object ast, String fileName) throws IOException {
        IRTreePrinter printer = new IRTreePrinter();
        String json;
        // The parameter is Object, so the node type is chosen at runtime; any other value, null
        // included, ends in an Error.
        if (ast instanceof IRProgram) {
            json = ((IRProgram) ast).accept(printer);
        } else if (ast instanceof IRStm) {
            json = ((IRStm) ast).accept(printer);
        } else if (ast instanceof IRExp) {
            json = ((IRExp) ast).accept(printer);
        } else {
            throw new Error("Don't know how to tree-print " + ast);
        }
        printer.writeJson(json, fileName);

    }

    // Read in the template file, and substitute json for the string %JSON
    private void writeJson(String json, String fileName) throws IOException {
        // Both the template reader and the output file are closed by try-with-resources, even when
        // writing fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                this.getClass().getResourceAsStream(TEMPLATE_PATH)));
                Writer writer = new FileWriter(fileName)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only a line that equals %JSON in full is replaced; a line with the marker among
                // other text is copied unchanged.
                if ("%JSON".equals(line)) {
                    line = json;
                }
                // readLine strips line terminators, so every output line ends with \n whatever the
                // template used.
                writer.write(line + "\n");
            }
            writer.flush();
        }
    }

    // Return a particular term in the JSON output which binds parent to the "name" field,
    // and optionally binds children to the "children" field.
    private String treeify(String parent, String... children) {
        // The name is inserted as is. Example: treeify("MEM", "text: { name: \"CONST 4\" }")
        // yields text: { name: "MEM" }, children: [{ text: { name: "CONST 4" } }].
        String t = "text: { name: \"" + parent + "\" }";
        // A leaf gets no children key at all rather than an empty array.
        if (children.length > 0) {
            t += ", children: [";
            t += "{ " + children[0] + " }";
            for (int i = 1; i < children.length; i++) {
                t += "," + "{ " + children[i] + " }";
            }
            t += "]";
        }
        return t;
    }
    
    /**
     * Returns the built text only, without reading the template or writing a file.
     */
    public static String treePrint(IRProgram prog) {
        return prog.accept(new IRTreePrinter());
    }

    // Convert a list of statements into a binary tree of sequence statements
    private IRStm seqify(List<IRStm> stms, int i) {
        // An empty list becomes a single NOOP, so the tree still has a root.
        if (i >= stms.size()) {
            return new IRStmNoop();
        }
        // The last statement closes the chain on its own instead of being paired with a NOOP.
        // Example: [a, b, c] gives SEQ(a, SEQ(b, c)). The recursion is one level deep per
        // statement.
        if (i == stms.size() - 1) {
            return stms.get(i);
        }
        return new IRStmSeq(stms.get(i), seqify(stms, i + 1));
    }

    @Override
    public String visit(IRProgram irp) {
        return seqify(irp.stms, 0).accept(this);
    }

    @Override
    public String visit(IRStmMoveMem irmm) {
        String left = irmm.e1.accept(this);
        String right = irmm.e2.accept(this);
        // The destination is shown as a MEM node wrapping the address, which mirrors the pretty
        // printer's MOVE(MEM(...), ...).
        return treeify("MOVE", treeify("MEM", left), right);
    }

    @Override
    public String visit(IRStmMoveTemp irmr) {
        String right = irmr.e.accept(this);
        return treeify("MOVE", treeify("TEMP " + irmr.name), right);
    }

    @Override
    public String visit(IRStmJump irj) {
        return treeify("JUMP", irj.target.accept(this));
    }

    @Override
    public String visit(IRStmNoop n) {
        return treeify("NOOP");
    }

    @Override
    public String visit(IRStmCJump ircj) {
        // The operator and both labels become leaf children, so a CJUMP node has five children in
        // the order e1, op, e2, true label, false label.
        return treeify("CJUMP", ircj.e1.accept(this), treeify(ircj.op.toString()),
                ircj.e2.accept(this), treeify(ircj.trueLabel), treeify(ircj.falseLabel));
    }

    @Override
    public String visit(IRStmExp ire) {
        return treeify("EXP", ire.e.accept(this));
    }

    @Override
    public String visit(IRStmLabel irl) {
        return treeify("LABEL " + irl.label);
    }

    @Override
    public String visit(IRStmSeq irs) {
        return treeify("SEQ", irs.tree1.accept(this), irs.tree2.accept(this));
    }

    @Override
    public String visit(IRStmPrologue irpro) {
        return treeify("PROLOGUE(" + irpro.params + "," + irpro.locals + ")");
    }

    @Override
    public String visit(IRStmEpilogue irepi) {
        return treeify("EPILOGUE(" + irepi.params + "," + irepi.locals + ")");
    }

    @Override
    public String visit(IRExpConst ec) {
        return treeify("CONST " + ec.n);
    }

    @Override
    public String visit(IRExpBinOp ebo) {
        // A BINOP node has three children: left operand, operator leaf, right operand.
        return treeify("BINOP", ebo.e1.accept(this), treeify(ebo.op.toString()),
                ebo.e2.accept(this));
    }

    @Override
    public String visit(IRExpMem em) {
        return treeify("MEM", em.e.accept(this));
    }

    @Override
    public String visit(IRExpTemp et) {
        return treeify("TEMP " + et.name);
    }

    @Override
    public String visit(IRExpCall ec) {
        // Slot 0 holds the function and the later slots hold the arguments in order. A call with
        // two arguments has three children; with none, f is the only child.
        String[] args = new String[ec.args.size() + 1];
        args[0] = ec.f.accept(this);
        for (int i = 0; i < ec.args.size(); i++) {
            args[i+1] = ec.args.get(i).accept(this);
        }
        return treeify("CALL", args);
    }

    @Override
    public String visit(IRExpName en) {
        return treeify("NAME " + en.labelName);
    }

    @Override
    public String visit(IRExpESeq es) {
        // The statement child comes first, then the expression.
        return treeify("ESEQ", es.s.accept(this), es.e.accept(this));
    }
}

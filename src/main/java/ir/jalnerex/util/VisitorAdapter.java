/*
 * Gives a default Visitor whose overloads all reject their node by throwing. A subclass overrides
 * only the kinds it handles, and any other kind that reaches it stops the walk at once instead of
 * returning a silent null. The CFG builder relies on this: it overrides the ten statement
 * overloads and leaves the program root and all expression overloads to throw.
 */
package ir.jalnerex.util;

import ir.jalnerex.IRExpBinOp;
import ir.jalnerex.IRExpCall;
import ir.jalnerex.IRExpConst;
import ir.jalnerex.IRExpESeq;
import ir.jalnerex.IRExpMem;
import ir.jalnerex.IRExpName;
import ir.jalnerex.IRExpTemp;
import ir.jalnerex.IRProgram;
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

/**
 * Throws UnsupportedOperationException for each node type.
 */
public class VisitorAdapter<T> implements Visitor<T> {
	/**
	 * Stays throwing in the CFG builder, which visits the statements of a list one at a time and
	 * never the program root.
	 */
	@Override
	public T visit(IRProgram irp) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRStmMoveMem irmm) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRStmMoveTemp irmr) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRStmJump irj) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRStmCJump ircj) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRStmLabel irl) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * A subclass may override this to throw its own error, as the CFG builder does to require that
	 * sequences be lifted out before the graph is built.
	 */
	@Override
	public T visit(IRStmSeq irs) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRStmExp ire) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRStmPrologue irpro) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRStmEpilogue irepi) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRStmNoop n) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * The expression overloads from here on stay inherited in a statement-only walker, so an
	 * expression handed straight to such a visitor throws.
	 */
	@Override
	public T visit(IRExpConst ec) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRExpBinOp ebo) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRExpMem em) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRExpTemp et) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRExpCall ec) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRExpName en) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public T visit(IRExpESeq es) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}

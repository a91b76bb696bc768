/*
 * Declares a generic visitor over the IR tree with one visit overload per node kind, each
 * returning a caller-chosen T. A node calls back through accept, as the CFG builder does with
 * stm.accept(this), so each walk picks its handler by the node's concrete class.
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

public interface Visitor<T> {
	/**
	 * Handles the whole-program root; the overloads below split into statement kinds and
	 * expression kinds.
	 */
	public T visit(IRProgram irp);
	public T visit(IRStmMoveMem irmm);
	public T visit(IRStmMoveTemp irmr);
	public T visit(IRStmJump irj);
	public T visit(IRStmCJump ircj);
	public T visit(IRStmLabel irl);
	public T visit(IRStmSeq irs);
	public T visit(IRStmExp ire);
	public T visit(IRStmPrologue irpro);
	public T visit(IRStmEpilogue irepi);
	public T visit(IRStmNoop n);
	public T visit(IRExpConst ec);
	public T visit(IRExpBinOp ebo);
	public T visit(IRExpMem em);
	public T visit(IRExpTemp et);
	public T visit(IRExpCall ec);
	public T visit(IRExpName en);
	public T visit(IRExpESeq es);
}

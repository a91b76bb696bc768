package ir.pelvedor;

import zaltator.ZaltaTor;

import ir.jalnerex.IRExpName;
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
import ir.jalnerex.util.VisitorAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Control-flow graph over statement indices of codeSequence. Index length is the point just past
 * the last statement, reached by falling off the end or by jumping to _END. Label statements never
 * become vertices.
 */
class CFG {
	public final List<IRStm> codeSequence;
	public final int length;
	/** Vertices in descending order. Not guaranteed to be the entire program. */
	public final List<Integer> vertices;
	
	private Map<String,Integer> labelMap; // maps label names to program lines
	private Map<Integer,Set<Integer>> preds;
	private Map<Integer,Set<Integer>> succs;
	
	public CFG(List<IRStm> codeSequence) {
		this.codeSequence = codeSequence;
		length = codeSequence.size();
		
		(new CFGBuilder()).build();
		
		// Only indices with an incoming or outgoing edge are included. An EPILOGUE that nothing
		// reaches has neither, so it is absent.
		Set<Integer> vs = new HashSet<Integer>();
		vs.addAll(succs.keySet());
		vs.addAll(preds.keySet());
		vertices = new ArrayList<Integer>();
		vertices.addAll(vs);
		// sort in descending order
		vertices.sort(Collections.reverseOrder());
	}
	
	/** Note: empty set has only one instance. */
	private static final Set<Integer> EMPTY = new HashSet<Integer>();
	
	/**
	 * Returns the live internal set, or EMPTY, which is shared by every CFG. Callers must not
	 * modify either.
	 */
	public Set<Integer> succs(int i) {
		return succs.getOrDefault(i, EMPTY);
	}
	
	public Set<Integer> preds(int i) {
		return preds.getOrDefault(i, EMPTY);
	}
	
	/**
	 * Warn if any fall-through into method definitions.
	 */
	public void fallThroughWarning() {
		for (Integer i : preds.keySet()) {
			// Skips the _END position, which can have predecessors but has no statement.
			if (i < length && !preds.get(i).isEmpty()) {
				Set<Integer> ps = preds.get(i);
				if (ps.isEmpty())
					continue;
				IRStm stm = codeSequence.get(i);
				if (stm instanceof IRStmPrologue) {
					String label = null;
					if (i > 0) {
						IRStm lab = codeSequence.get(i-1);
						if (lab instanceof IRStmLabel)
							label = ((IRStmLabel)lab).label;
					}
					// warn if any preds exist without control transfer
					for (Integer p : ps) {
						IRStm pstm = codeSequence.get(p);
						// A jump into a PROLOGUE is deliberate; any other predecessor got there by
						// falling through. The break limits output to one warning per PROLOGUE.
						if (!(pstm instanceof IRStmJump) && !(pstm instanceof IRStmCJump)) {
							System.err.println("Warning: execution may fall through to a method definition.");
							if (label != null)
								System.err.println("    Check the IR code before label " + label);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Warn if PROLOGUE/EPILOGUE are mismatched or nested.
	 */
	public void unmatchedPrologueWarning() {
		IRStmPrologue prologue = null;
		boolean mismatch = false;
		for (IRStm stm : codeSequence) {
			if (stm instanceof IRStmPrologue) {
				if (prologue == null) {
					prologue = (IRStmPrologue)stm;
				} else {
					mismatch = true;
					break;
				}
			} else if (stm instanceof IRStmEpilogue) {
				IRStmEpilogue epilogue = (IRStmEpilogue)stm;
				// An EPILOGUE closes the open PROLOGUE only if locals and params agree. An
				// EPILOGUE with no PROLOGUE open is itself a mismatch.
				if (prologue != null && epilogue.locals == prologue.locals &&
				    epilogue.params == prologue.params)
					prologue = null;
				else {
					mismatch = true;
					break;
				}
			}
		}
		// A PROLOGUE still open at the end of the code is also reported.
		mismatch = mismatch || prologue != null;
		if (mismatch) {
			System.err.println("Warning: IR code contains mismatched or nested PROLOGUE/EPILOGUE.");
		}
	}
	
	/**
	 * Associate a label with the line number of a program which it labels.
	 * Note also adds the {@code _END} label to the map.
	 */
	private void buildLabelMap() {
		labelMap = new HashMap<String,Integer>();
		for (int i = 0; i < length; i++) {
			IRStm stm = codeSequence.get(i);
			if (stm instanceof IRStmLabel) {
				String label = ((IRStmLabel)stm).label;
				// A run of labels all map to the first statement after it. For example, labels at
				// 3 and 4 before a move at 5 both map to 5, and trailing labels map to length.
				int j = i+1;
				while (j < length && codeSequence.get(j) instanceof IRStmLabel)
					j++;
				labelMap.put(label, j);
			}
		}
		// _END refers to the position just past the last statement.
		labelMap.put("_END", length);
	}
	
	private <K,E> void putInSetMap(Map<K,Set<E>> map, K k, E e) {
		Set<E> s = map.get(k);
		if (s == null) {
			s = new HashSet<E>();
			map.put(k, s);
		}
		s.add(e);
	}
	
	private void invertSuccs() {
		preds = new HashMap<Integer,Set<Integer>>();
		for (Integer i : succs.keySet()) {
			Set<Integer> s = succs.get(i); 
			for (Integer j : s) {
				putInSetMap(preds, j, i);
			}
		}
	}
	
	private class CFGBuilder extends VisitorAdapter<Void> {
		/** Current code index we are visiting */
		private int codeIndex;
		
		/** Return the very next index, skipping over labels. */
		private int next(int i) {
			// Returns length when only labels remain, the same vertex as _END.
			int j = i+1;
			while (j < length && codeSequence.get(j) instanceof IRStmLabel)
				j++;
			return j;
		}

		public void build() {
			// The label map must exist before jumps are visited, and preds can only be derived
			// once every successor set is complete.
			buildLabelMap();
			succs = new HashMap<Integer,Set<Integer>>();
			for (codeIndex = 0; codeIndex < length; codeIndex++) {
				IRStm stm = codeSequence.get(codeIndex);
				stm.accept(this);
			}
			invertSuccs();
		}
		
		@Override
		public Void visit(IRStmMoveMem irmm) { // imperative, just next
			putInSetMap(succs, codeIndex, next(codeIndex));
			return null;
		}

		@Override
		public Void visit(IRStmMoveTemp irmr) {
			putInSetMap(succs, codeIndex, next(codeIndex));
			return null;
		}

		@Override
		public Void visit(IRStmJump irj) {
			if (irj.target instanceof IRExpName) {
				String label = ((IRExpName)irj.target).labelName;
				if (labelMap.get(label) == null)
					ZaltaTor.debugPrintln(this, "visit(IRStmJump)", "no entry in labelMap for: " + label);
				else
					putInSetMap(succs, codeIndex, labelMap.get(label));
			} else {
				// computed jump: any label may be the target
				for (String label : labelMap.keySet()) {
					// This includes _END, so a computed jump may also leave the code.
					putInSetMap(succs, codeIndex, labelMap.get(label));
				}
			}
			return null;
		}

		@Override
		public Void visit(IRStmCJump ircj) {
			// No fall-through edge; both branches are explicit targets. A label not in the code, such
			// as a runtime routine's, gives no edge.
			if (labelMap.get(ircj.trueLabel) != null)
				putInSetMap(succs, codeIndex, labelMap.get(ircj.trueLabel));
			if (labelMap.get(ircj.falseLabel) != null)
				putInSetMap(succs, codeIndex, labelMap.get(ircj.falseLabel));
			return null;
		}

		@Override
		public Void visit(IRStmLabel irl) {
			return null; // not associated with any code
		}

		@Override
		public Void visit(IRStmSeq irs) {
			throw new Error("SEQ nodes must be lifted out before building CFG");
		}

		@Override
		public Void visit(IRStmExp ire) {
			putInSetMap(succs, codeIndex, next(codeIndex));
			return null;
		}

		@Override
		public Void visit(IRStmPrologue irpro) {
			putInSetMap(succs, codeIndex, next(codeIndex));
			return null;
		}

		@Override
		public Void visit(IRStmEpilogue irepi) {
			// no successors, since we RET
			return null;
		}

		@Override
		public Void visit(IRStmNoop n) {
			putInSetMap(succs, codeIndex, next(codeIndex));
			return null;
		}
	}
}

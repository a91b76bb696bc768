/*
 * Translates an IR program into machine instructions collected in an Assembler. compile first
 * lifts ESEQ nodes out and linearises the statement list, then visits the result. init builds a
 * control-flow graph, liveness sets and a linear-scan register allocation, and each statement is
 * then visited in order while codeIndex tracks its position, so register lookup, write-set
 * scanning and label lookahead can consult the sequence. Expression visitors share the targetReg
 * field as the register their result must land in, and every caller sets it before visiting an
 * expression. After the main code, a jump to _END skips the runtime routines that are appended for
 * labels still unresolved.
 */
package ir.pelvedor;

import zaltator.ZaltaTor;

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
import ir.jalnerex.util.Visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tac.machine.Assembler;
import tac.machine.InstrName;
import tac.machine.Machine;

public class Compiler implements Visitor<Void>{
	private static final String TEMP_PREFIX = "tmp.";

	/**
	 * Registers an IR temp may name directly; allocatedReg maps these to their fixed machine
	 * register numbers instead of asking the allocator.
	 */
	public static final Set<String> EXPOSED_REGISTER_NAMES = 
					Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
													Machine.Register.FP.name(),
													Machine.Register.RV.name(),
													Machine.Register.SP.name())));

	public static boolean isExposed(String s)
	{
		return EXPOSED_REGISTER_NAMES.contains(s);
	}
	
	/**
	 * Lifting must come before linearising and compiling, because visit(IRExpESeq) throws; the
	 * rebuilt program keeps the original string definitions.
	 */
	public static Assembler compile(IRProgram p)
	{
		p = new IRProgram(p.stringDefs,
				Lineariser.linearise(SEQLifter.lift(p.stms)));
		Compiler compiler = new Compiler();
		p.accept(compiler);
		return compiler.assembler;
	}
	
	private Assembler assembler;
	
	private List<IRStm> codeSequence;
	/**
	 * Position of the statement being compiled in codeSequence; visit(IRProgram) asserts that each
	 * visited statement sits at this index.
	 */
	private int codeIndex;
	

	/**
	 * General-purpose registers written by the current subroutine, pushed by its prologue and
	 * popped by its epilogue; null outside a subroutine and inside runtime routines, so no save
	 * code is emitted there.
	 */
	private LinkedHashSet<Integer> writeSet;
	private LinearScanAllocator allocator;
	
	// targetReg is the register in which the result of the expression
	// currently being compiled should be placed.
	private int targetReg;
	
	private void init(List<IRStm> codeSequence)
	{
		this.codeSequence = codeSequence;
		writeSet = null;
		assembler = new Assembler();
		targetReg = -1;
		
		CFG cfg = new CFG(codeSequence);
		cfg.fallThroughWarning();
		cfg.unmatchedPrologueWarning();
		// Liveness is computed over the whole linear sequence, and the allocator gives each temp a
		// single register for all of it.
		LivenessAnalyser lan = new LivenessAnalyser(cfg);
		allocator = new LinearScanAllocator(lan.liveSets);
	}
	
	private int allocatedReg(String name)
	{
		Integer allocated = null;
		
		if (isExposed(name))
		{
			allocated = Machine.Register.valueOf(name).num;
		}
		else
		{
			
			// A null answer means the temp appears in no live set.
			Integer r = allocator.allocated(name, codeIndex);
			if (r == null)
			{
				// dead variables don't get allocated a register
				ZaltaTor.debugPrintln(this, "allocatedReg",
							"dead variable (using RA): " + name);
				allocated = Machine.Register.RA.num;
			}
			else
			{
				allocated = r;
			}
		}
		
		assert allocated != null :
			"allocatedReg trying to return null";
		
		return allocated;
	}
	
	/**
	 * Scans from the prologue at codeIndex up to the next epilogue and records, in first-write
	 * order, each register that a top-level MOVE TEMP assigns; registers below
	 * FIRST_GEN_PURPOSE_REGISTER are not recorded.
	 */
	private void setWriteSet()
	{
		writeSet = new LinkedHashSet<Integer>();
		int i = codeIndex;
		while (i < codeSequence.size())
		{
			IRStm stm = codeSequence.get(i);
			if (stm instanceof IRStmEpilogue)
				break; // thats the end of the subroutine's code
			else if (stm instanceof IRStmMoveTemp)
			{
				String name = ((IRStmMoveTemp)stm).name;
				int reg = allocatedReg(name);
				if (reg >= Machine.FIRST_GEN_PURPOSE_REGISTER)
				{
					writeSet.add(reg);
				}
			}//TODO:Should I also consider MOVE TEMP in expressions?
			i++;
		}		
	}
	
	/**
	 * Collects the labels of the run of consecutive label statements starting at index i, which
	 * are the labels reached by falling through to that point; empty if statement i is not a label
	 * or i is past the end.
	 */
	private Set<String> labels(int i)
	{
		Set<String> labels = new HashSet<String>();
		while (i < codeSequence.size())
		{
			IRStm stm = codeSequence.get(i);
			if (!(stm instanceof IRStmLabel))
				break;
			labels.add(((IRStmLabel)stm).label);
			i++;
		}
		return labels;
	}
	
	/**
	 * The stack grows downward: SP is decremented first so it points at the stored value, and
	 * genPopRegisterCode undoes the two steps in reverse.
	 */
	private void genPushRegisterCode(int reg)
	{
		assembler.add(InstrName.DEC, Machine.Register.SP);
		assembler.add(InstrName.STORE, reg, Machine.Register.SP);
	}
	private void genPopRegisterCode(int reg)
	{
		assembler.add(InstrName.LOAD, reg, Machine.Register.SP);
		assembler.add(InstrName.INC, Machine.Register.SP);
	}
	
	private void genSaveRegistersCode()
	{
		if (writeSet == null)
			return;
		for (Integer reg : writeSet)
		{
			assert reg != null : "Write set contains dead target!";
			genPushRegisterCode(reg);
		}
	}

	/**
	 * Pops in the reverse of the push order, which the LinkedHashSet's insertion order makes
	 * possible; with write set {5, 7} the prologue pushes 5 then 7, and this pops 7 then 5.
	 */
	private void genRestoreRegistersCode()
	{
		if (writeSet == null)
			return;
		List<Integer> writeList = new ArrayList<Integer>();
		writeList.addAll(writeSet);
		for (int i = writeList.size() - 1; i >= 0; i--)
		{
			genPopRegisterCode(writeList.get(i));
		}
	}

	/**
	 * Emits a definition for each runtime name that is referenced but not defined; any other name
	 * is a fatal Error.
	 */
	private void resolve(Set<String> labels)
	{
		for (String l : labels)
		{
			switch (l)
			{
			case "_malloc":
				addMallocDef(l); break;
			case "_printstr":
				addPrintStringDef(l); break;
			case "_printint":
				addPrintIntDef(l); break;
			case "_printcharBuffer":
				// as this is a "write and read" buffer, it is not
				// initialised. We just add this entry so the name is 
				// resolved.
				assembler.addStringDef("_printcharBuffer", "?"); break;
			case "_printintBuffer":
				assembler.addStringDef("_printintBuffer", Integer.toString(Integer.MIN_VALUE)); break;
			case "_printintMinIntStr":
				assembler.addStringDef("_printintMinIntStr", Integer.toString(Integer.MIN_VALUE)); break;
			case "_printchar":
				addPrintCharDef(l); break;
			default:
				throw new Error("Cannot resolve label: " + l);
			}
		}
	}

	@Override
	public Void visit(IRProgram irp)
	{
		init(irp.stms);
		assembler.addStringDefs(irp.stringDefs);
		// generate main program
		codeIndex = 0;
		for (IRStm stm : irp.stms)
		{
			assert stm == codeSequence.get(codeIndex) :
					"current IR statement is " + stm + " but statement at index "
					+ codeIndex + " is " + codeSequence.get(codeIndex);
			stm.accept(this);
			codeIndex ++;
		}
		// The main code ends by jumping over the runtime routines that resolution appends below
		// it, landing on _END, which is set last.
		assembler.add(InstrName.JMPI, "_END");
		
		int i = 0;
		// Resolution runs in rounds because emitted definitions may leave names unresolved; eleven
		// rounds are allowed before an Error is thrown.
		while (true)
		{
			Set<String> unresolved = assembler.unresolved(); // e.g. w/="_malloc"
			unresolved.remove("_END"); // we take care of that by hand
			if (!unresolved.isEmpty())
			{
				if (i > 10)
					throw new Error("Too many attempts to resolve unresolved labels.");
				resolve(unresolved);
				i++;
			}
			else
				break;
		}
		assembler.setLabel("_END");
		return null;
	}

	@Override
	public Void visit(IRStmNoop n)
	{
		return null;
	}

	/**
	 * Picks where a subexpression is evaluated: a call's result already arrives in RV and a temp
	 * already lives in its allocated register, so using those avoids an extra MOVE; anything else
	 * goes to the scratch register r.
	 */
	private int targetRegister(int r, IRExp e)
	{
		if (e instanceof IRExpCall)
		{
			return Machine.Register.RV.num;
		}
		if (e instanceof IRExpTemp) {
			return allocatedReg(((IRExpTemp)e).name);
		}
		return r;
	}

	@Override
	public Void visit(IRStmMoveMem irmm)
	{
		// The address goes to arg1 (RA by default) and the value to arg2 (RB by default); STORE
		// then writes arg2 to the address held in arg1.
		int arg1 = targetRegister(Machine.Register.RA.num, irmm.e1);
		int arg2 = targetRegister(Machine.Register.RB.num, irmm.e2);
		
		targetReg = arg1;
		irmm.e1.accept(this);
		targetReg = arg2;
		irmm.e2.accept(this);
		assembler.add(InstrName.STORE, arg2, arg1);
		return null;
	}

	@Override
	public Void visit(IRStmMoveTemp irmr)
	{
		targetReg = allocatedReg(irmr.name);
		irmr.e.accept(this);
		return null;
	}

	@Override
	public Void visit(IRStmJump irj)
	{
		if (irj.target instanceof IRExpName)
		{
			assembler.add(InstrName.JMPI, ((IRExpName)irj.target).labelName);
		}
		else
		{
			targetReg = 
					targetRegister(Machine.Register.RA.num, irj.target);
			irj.target.accept(this);
			assembler.add(InstrName.JMP, targetReg);
		}
		return null;
	}

	@Override
	public Void visit(IRStmCJump ircj)
	{
		int arg1 = targetRegister(Machine.Register.RA.num, ircj.e1);
		targetReg = arg1;
		ircj.e1.accept(this);
		int arg2 = targetRegister(Machine.Register.RB.num, ircj.e2);
		targetReg = arg2;
		ircj.e2.accept(this);
		// The comparison opcode is found by matching the IR operator's name to an InstrName, and
		// its result is left in RA for the conditional jump.
		assembler.add(InstrName.valueOf(ircj.op.name()), Machine.Register.RA, arg1, arg2);
		// conditionally jump to the false label
		assembler.add(InstrName.CJMPI, Machine.Register.RA, ircj.falseLabel);
		// The jump to the true label is left out when that label directly follows this statement;
		// e.g. CJUMP(..., T, F) followed by LABEL T falls through to T.
		if (!labels(codeIndex + 1).contains(ircj.trueLabel))
			assembler.add(InstrName.JMPI, ircj.trueLabel);
		return null;
	}

	@Override
	public Void visit(IRStmExp ire)
	{
		// expression should be located in the return value address (RV)
		targetReg = Machine.Register.RV.num;
		ire.e.accept(this);
		return null;
	}

	@Override
	public Void visit(IRStmLabel irl)
	{
		assembler.setLabel(irl.label);
		return null;
	}

	@Override
	public Void visit(IRStmSeq irs)
	{
		irs.tree1.accept(this);
		irs.tree2.accept(this);
		return null;
	}

	/**
	 * After RET and the old FP are pushed, FP points at the saved FP, FP+1 holds the return
	 * address and FP+2 the first argument, because callers push arguments last to first; locals
	 * are reserved below FP by lowering SP, with RA as scratch.
	 */
	private void addPrologue(int params, int locals)
	{
		genPushRegisterCode(Machine.Register.RET.num);
		genPushRegisterCode(Machine.Register.FP.num);
		assembler.add(InstrName.MOVE, Machine.Register.FP, Machine.Register.SP);
		if (locals > 0) {
			assembler.add(InstrName.LOADI, Machine.Register.RA, locals);
			assembler.add(InstrName.SUB, Machine.Register.SP, Machine.Register.SP, Machine.Register.RA);
		}
		genSaveRegistersCode();
	}

	@Override
	public Void visit(IRStmPrologue irpro)
	{
		// setWriteSet must run before addPrologue, since the prologue pushes exactly the registers
		// it collects.
		setWriteSet();
		addPrologue(irpro.params, irpro.locals);
		return null;
	}

	/**
	 * Reverses addPrologue: once the saved registers are popped, SP equals FP minus locals, so
	 * adding locals + params + 2 moves it past the locals, saved FP, return address and arguments;
	 * e.g. one parameter and no locals gives SP = FP + 3. RET is read through FP+1 before FP is
	 * reloaded from [FP].
	 */
	private void addEpilogue(int params, int locals)
	{
		genRestoreRegistersCode();
		assembler.add(InstrName.MOVE, Machine.Register.RA, Machine.Register.FP);
		assembler.add(InstrName.INC, Machine.Register.RA);
		assembler.add(InstrName.LOAD, Machine.Register.RET, Machine.Register.RA);
		assembler.add(InstrName.LOAD, Machine.Register.FP, Machine.Register.FP);
		assembler.add(InstrName.LOADI, Machine.Register.RA, locals + params + 2);
		assembler.add(InstrName.ADD, Machine.Register.SP, Machine.Register.SP, Machine.Register.RA);
		assembler.add(InstrName.JMP, Machine.Register.RET);
	}

	@Override
	public Void visit(IRStmEpilogue irepi)
	{
		addEpilogue(irepi.params, irepi.locals);
		// Clearing writeSet ends the subroutine, so code after it saves nothing until the next
		// prologue.
		writeSet = null;
		return null;
	}

	@Override
	public Void visit(IRExpConst ec)
	{
		assembler.add(InstrName.LOADI, targetReg, ec.n);
		return null;
	}

	@Override
	public Void visit(IRExpBinOp ebo)
	{
		// The caller's target is kept because visiting the operands overwrites targetReg; the
		// operation then writes into the register the caller asked for.
		int target = this.targetReg;
		int arg1 = targetRegister(Machine.Register.RA.num, ebo.e1);
		targetReg = arg1;
		ebo.e1.accept(this);
		int arg2 = targetRegister(Machine.Register.RB.num, ebo.e2);
		targetReg = arg2;
		ebo.e2.accept(this);
		assembler.add(InstrName.valueOf(ebo.op.name()), target, arg1, arg2);
		return null;
	}

	@Override
	public Void visit(IRExpMem em)
	{
		// The caller's target is kept because evaluating the address redirects targetReg to RA.
		int target = this.targetReg;
		
		// the expression that is being dereferenced gets directly to RA
		this.targetReg = Machine.Register.RA.num;
		em.e.accept(this);
		
		this.targetReg = target;
		assembler.add(InstrName.LOAD, targetReg, Machine.Register.RA.num);
		return null;
	}

	@Override
	public Void visit(IRExpTemp et)
	{
		int r = allocatedReg(et.name);
		
		// When targetRegister already chose the temp's own register, no copy is needed.
		if (r != targetReg)
			assembler.add(InstrName.MOVE, targetReg, r);
		return null;
	}

	@Override
	public Void visit(IRExpName en)
	{
		assembler.add(InstrName.LOADI, targetReg, en.labelName);
		return null;
	}

	@Override
	public Void visit(IRExpCall ec)
	{
		int target = this.targetReg;
		// Arguments are evaluated and pushed last to first, so the first argument ends nearest the
		// top of the stack, at FP+2 once the callee's prologue has run; each is evaluated just
		// before its push, so targetReg names the register to push.
		for (int i = ec.args.size() - 1; i >= 0; i--)
		{
			IRExp x = ec.args.get(i);
			targetReg = targetRegister(Machine.Register.RA.num, x);
			x.accept(this);
			genPushRegisterCode(targetReg);
		}
		targetReg = targetRegister(Machine.Register.RA.num, ec.f);
		ec.f.accept(this);
		// The callee's epilogue pops its own arguments and its result is taken from RV, so the
		// caller only copies RV when its target is a different register.
		assembler.add(InstrName.JMPAL, targetReg);
		if (target != Machine.Register.RV.num)
			assembler.add(InstrName.MOVE, target, Machine.Register.RV);
		return null;
	}

	@Override
	public Void visit(IRExpESeq es)
	{
		throw new IllegalStateException("IRCompiler found ESEQ but assumes " +
					"ESEQ's have been lifted out");
	}

	/**
	 * The runtime routines share one pattern: writeSet is cleared so nothing extra is saved, a
	 * one-parameter frame loads the argument from FP+2 into RA, a syscall with the routine's
	 * number is issued, and the normal epilogue returns.
	 */
	private void addMallocDef(String name)
	{
		assembler.setLabel(name);
		writeSet = null;
		addPrologue(1,0);
		assembler.add(InstrName.LOADI, Machine.Register.RA, 2);
		assembler.add(InstrName.ADD, Machine.Register.RA, Machine.Register.RA, 
						Machine.Register.FP);
		assembler.add(InstrName.LOAD, Machine.Register.RA, Machine.Register.RA);
		assembler.add(InstrName.SYSCALL, 0);
		addEpilogue(1,0);
	}

	private void addPrintIntDef(String name)
	{
		assembler.setLabel(name);
		writeSet = null;
		addPrologue(1,0);
		assembler.add(InstrName.LOADI, Machine.Register.RA, 2);
		assembler.add(InstrName.ADD, Machine.Register.RA, Machine.Register.RA, 
						Machine.Register.FP);
		assembler.add(InstrName.LOAD, Machine.Register.RA, Machine.Register.RA);
		assembler.add(InstrName.SYSCALL, 3);
		addEpilogue(1,0);
	}

	private void addPrintCharDef(String name)
	{
		assembler.setLabel(name);
		writeSet = null;
		addPrologue(1,0);
		assembler.add(InstrName.LOADI, Machine.Register.RA, 2);
		assembler.add(InstrName.ADD, Machine.Register.RA, Machine.Register.FP, 
						Machine.Register.RA);
		assembler.add(InstrName.LOAD, Machine.Register.RA, Machine.Register.RA);
		assembler.add(InstrName.SYSCALL, 2);
		addEpilogue(1,0);
	}
	
	private void addPrintStringDef(String name)
	{
		assembler.setLabel(name);
		writeSet = null;
		addPrologue(1,0);
		assembler.add(InstrName.LOADI, Machine.Register.RA, 2);
		assembler.add(InstrName.ADD, Machine.Register.RA, Machine.Register.FP, 
						Machine.Register.RA);
		assembler.add(InstrName.LOAD, Machine.Register.RA, Machine.Register.RA);
		assembler.add(InstrName.SYSCALL, 1);
		addEpilogue(1,0);
	}
}

/*
 * Assigns each IR temp one machine register for the whole program by linear scan over live ranges.
 * A range runs from the first to the last code index whose live set holds the temp. Ranges are
 * taken in order of start, while activeRanges, kept sorted by end, holds those still occupying a
 * register. Before a range is placed, active ranges that ended earlier release their registers and
 * a free general-purpose register is taken; running out raises an Error, since nothing is spilled.
 */
package ir.pelvedor;

import zaltator.ZaltaTor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tac.machine.Machine;

class LinearScanAllocator
{
	private static class LiveRange
	{
		String var;
		Integer register;
		int start, end;
		LiveRange(String var, int start, int end)
		{
			this.var = var;
			this.start = start;
			this.end = end;
			register = null;
		}
		LiveRange(String var)
		{
			this(var, 0, 0);
		}

		@Override
		public String toString()
		{
			String s = "(" + var + ")[" + start + ", " + end + "]";
			if (register != null)
				s += "->" + register;
			return s;
		}
		
		static Comparator<LiveRange> startOrder = new Comparator<LiveRange>() {
			@Override
			public int compare(LiveRange o1, LiveRange o2) {
				return o1.start < o2.start ? -1 : (o1.start > o2.start ? 1: 0);
			}};
		static Comparator<LiveRange> endOrder = new Comparator<LiveRange>() {
			@Override
			public int compare(LiveRange o1, LiveRange o2) {
				return o1.end < o2.end ? -1 : (o1.end > o2.end ? 1 : 0);
			}
		};
	}

	private Map<String, Integer> allocationMap;
	private List<LiveRange> activeRanges;
	private Set<Integer> freeRegisters;
	
	private int debugMaxReg = 0;
	
	public LinearScanAllocator(Map<Integer, Set<String>> liveSets)
	{
		allocate(liveSets);
	}
	
	/**
	 * Returns null for a temp that appears in no live set.
	 */
	public Integer allocated(String name, int codeIndex)
	{
		// not using codeIndex for the moment
		return allocationMap.get(name);
	}
	
	private void allocate(Map<Integer, Set<String>> liveSets)
	{
		// 1) construct live ranges
		Map<String, LiveRange> rangeMap = new HashMap<String, LiveRange>();
		for (Integer i : liveSets.keySet())
		{
			Set<String> ls = liveSets.get(i);
			for (String var : ls)
			{
				// The else chain is enough because start never exceeds end; a temp live at indices
				// 7, 2 and 4 becomes [2, 7] whatever order the keys arrive in.
				LiveRange r = rangeMap.get(var);
				if (r == null)
				{
					rangeMap.put(var, new LiveRange(var, i, i));
				}
				else if (i < r.start)
					r.start = i;
				else if (r.end < i)
					r.end = i;
			}
		}
		
		// 2) sort ranges
		List<LiveRange> ranges = new ArrayList<LiveRange>();
		ranges.addAll(rangeMap.values());
		
		Collections.sort(ranges, LiveRange.startOrder);
		
		// 3) allocate registers
		freeRegisters = new HashSet<Integer>();
		// Only registers from FIRST_GEN_PURPOSE_REGISTER up to REGISTER_COUNT - 1 are handed out.
		for (int i = Machine.FIRST_GEN_PURPOSE_REGISTER; i < Machine.REGISTER_COUNT; i++)
		{
			freeRegisters.add(i);
		}
		activeRanges = new LinkedList<LiveRange>();
		for (LiveRange r : ranges)
		{
			expireOldIntervals(r);
			r.register = getFreeRegister();
			insertActiveRange(r);
		}
		allocationMap = new HashMap<String, Integer>();
		for (LiveRange r : ranges)
		{
			allocationMap.put(r.var, r.register);
		}
		activeRanges = null;
		ZaltaTor.debugPrintln(this, "allocate",
					"highest allocated register = " + debugMaxReg);
		
		freeRegisters = null;
	}
	
	private int getFreeRegister()
	{
		Integer reg = null;
		Iterator<Integer> iterator = freeRegisters.iterator();
		// HashSet iteration order decides which free register is chosen.
		if (iterator.hasNext()) {
			reg = iterator.next();
		}
		if (reg == null)
			throw new Error("Panic! Insufficient registers (spilling not " +
					"yet implemented).");
		
		freeRegisters.remove(reg);
		debugMaxReg = Math.max(debugMaxReg, reg);
		return reg;
	}
	
	/*
	 * Puts range r into activeRanges, in order of increasing range end.
	 * Assumes that r is more recent than everything in activeRanges.
	 */
	private void insertActiveRange(LiveRange r)
	{
		int i = 0;
		int n = activeRanges.size();
		// Ranges with an equal end stay after r, since only strictly smaller ends are skipped.
		while (i < n && LiveRange.endOrder.compare(activeRanges.get(i), r) < 0)
			i++;
		activeRanges.add(i, r);
	}
	
	/*
	 * Returns registers from those active ranges that have ended to
	 * freeRegisters.   Removes those active regions.
	 */
	private void expireOldIntervals(LiveRange r)
	{
		List<LiveRange> expired = new ArrayList<LiveRange>();
		for (LiveRange ar : activeRanges)
		{
			// Because activeRanges is sorted by end, the scan stops at the first range still live
			// at r.start; a range ending exactly where r starts counts as live, so a [0, 3] and b
			// [3, 5] get different registers.
			if (ar.end >= r.start)
				break;
			expired.add(ar);
			freeRegisters.add(ar.register);
		}
		activeRanges.removeAll(expired);
	}
}

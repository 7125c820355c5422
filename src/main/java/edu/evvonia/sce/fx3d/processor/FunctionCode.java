/*
 * Collects a flat list of operation entries as a parser emits them, then turns that list into JVM
 * bytecode for one static method that takes N floats and returns a float. Each emit method appends
 * a code entry, and most also append an operand entry: a local slot, a float constant, a jump
 * target index, a built-in index or a callee name. Jump targets are indices into that list, and
 * fillChain can fill them in later. generateByteCode must run after all emits. It checks calls to
 * user functions against the functions map and builds the descriptor. It then walks the list once,
 * writing bytes, recording each code entry's byte offset and tracking stack depth, and finally
 * patches the forward branches. Comparisons and logic leave 1.0 or 0.0 on the stack.
 */
package edu.evvonia.sce.fx3d.processor;

import edu.evvonia.sce.fx3d.ParseException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FunctionCode
{
	/**
	 * Codes for operation entries, which generateByteCode switches on. Assignment, increment,
	 * NEWARRAY, LOADVARIABLE and ARRAYINDEX are followed by a slot index entry. Jumps are followed
	 * by an operations index, LOAD by a float constant, and CALL by a built-in index or a callee
	 * name.
	 */
	public static final int NEWARRAY = 0, POP = 1, LOAD = 2, EQUAL = 3, PLUS_EQUAL = 4, MINUS_EQUAL = 5, MULTIPLY_EQUAL = 6,
			DIVISION_EQUAL = 7, POWER_EQUAL = 8, INTERSECTION_EQUAL = 9, UNION_EQUAL = 10, PLUS = 11, MINUS = 12, MULTIPLY = 13,
			DIVISION = 14, POWER = 15, INTERSECTION = 16, UNION = 17, NEGATIVE = 18, LEFT_PP = 19, LEFT_MM = 20, RIGHT_PP = 21, RIGHT_MM = 22,
			LESS = 23, GREATER = 24, LESS_EQUAL = 25, GREATER_EQUAL = 26, EQUAL_EQUAL = 27, NOT_EQUAL = 28, NOT = 29, AND = 30, OR = 31,
			LOADARRAY = 32, LOADVARIABLE = 33, CALL = 34, JUMPZERO = 35, JUMPNONZERO = 36, JUMP = 37, RETURN_VALUE = 38, ARRAYINDEX = 39;
	/**
	 * One entry per float parameter. Only its size is read here, for the descriptor and for
	 * checking how many arguments callers pass.
	 */
	public final List params = new ArrayList();
	/**
	 * Mixed list of Operand entries, plus a String callee name after CALL for user functions. Jump
	 * operands are indices into this list.
	 */
	private final List operations = new ArrayList();
	public final Map variables = new HashMap();
	public int localVarCount = 0;
	private final List functionCalls = new ArrayList();
	/**
	 * Deepest operand-stack depth seen while generating, kept up to date by addStack and
	 * removeStack alongside nowStack.
	 */
	public int maxStack;
	private int nowStack;
	public String name;
	/**
	 * Null until generateByteCode finishes. Once it is set, any later generateByteCode call
	 * returns at once.
	 */
	public byte[] byteCode = null;
	public String methodDescription = null;
	/**
	 * Passed as the third float argument to the intersection and union helpers.
	 */
	public float continuity = 0.0F;
	/**
	 * Saved by generateByteCode so that writeFLOAD and writeFSTORE can add and look up the colour
	 * field entries.
	 */
	private Map constantPool;

	public FunctionCode(String name)
	{
		this.name = name;
	}

	public FunctionCode()
	{
		name = "unknown";
	}

	/**
	 * Appends LOAD plus a float Operand. writeLOAD later chooses an FCONST or LDC form for the
	 * value.
	 */
	public void emitLoad(float value)
	{
		operations.add(new Operand(LOAD));
		operations.add(new Operand(value));
	}

	public void emitLoadVariable(int varIndex)
	{
		operations.add(new Operand(LOADVARIABLE));
		operations.add(new Operand(varIndex));
	}

	/**
	 * At run time the float index on the stack becomes an int, the array reference is loaded, and
	 * SWAP leaves arrayref then index, which is the order FALOAD and FASTORE expect.
	 */
	public void emitLoadArrayIndex(int arrayVarIndex)
	{
		operations.add(new Operand(ARRAYINDEX));
		operations.add(new Operand(arrayVarIndex));
	}

	public void emitOperator(int op)
	{
		operations.add(new Operand(op));
	}

	/**
	 * A varIndex of -1 to -3 names a colour field, below -3 names an array element already
	 * addressed on the stack, and 0 or more names a local slot.
	 */
	public void emitSaveVariable(int op, int varIndex)
	{
		operations.add(new Operand(op));
		operations.add(new Operand(varIndex));
	}

	/**
	 * Built-in names are resolved now and their arity checked; a mismatch returns false. Other
	 * names are stored as a String and recorded in functionCalls with the position of that name
	 * entry. They return true here and fail in generateByteCode if the function is missing or
	 * expects another argument count.
	 */
	public boolean emitCall(String name, int params)
	{
		int funcPos = ProcessorHelper.findFunc(name);
		if(funcPos != -1)
		{
			if(params != ProcessorHelper.FUNCARGS[funcPos]) return false;
			operations.add(new Operand(CALL));
			operations.add(new Operand(funcPos));
		}
		else
		{
			// user-defined function: resolved and checked in generateByteCode
			operations.add(new Operand(CALL));
			operations.add(name);
			functionCalls.add(new FunctionCall(operations.size() - 1, name, params));
		}
		return true;
	}

	/**
	 * addr is an operations index, not a byte offset. It may be a placeholder that fillChain
	 * replaces later.
	 */
	public void emitJump(int op, int addr)
	{
		operations.add(new Operand(op));
		operations.add(new Operand(addr));
	}

	/**
	 * Raises maxStack whenever the running depth passes it. Every write helper reports its pushes
	 * and pops through this method and removeStack.
	 */
	private void addStack(int i)
	{
		nowStack += i;
		if(nowStack > maxStack) maxStack = nowStack;
	}

	private void removeStack(int i)
	{
		nowStack -= i;
		if(nowStack > maxStack) maxStack = nowStack;
	}

	/**
	 * Each Integer in chain is an index into operations, and that entry is replaced with an
	 * Operand holding pos, which generateByteCode reads as the jump's target entry. After
	 * emitJump, for example, the placeholder operand sits at getOperationSize() - 1.
	 */
	public void fillChain(List chain, int pos)
	{
		Iterator iter = chain.iterator();
		while(iter.hasNext())
		{
			operations.set(((Integer) iter.next()).intValue(), new Operand(pos));
		}
	}

	/**
	 * Returns the index the next appended entry will get, so it can serve as a jump target.
	 */
	public int getOperationSize()
	{
		return operations.size();
	}

	/**
	 * Must run once after all emits. A target entry's addr is set only when the loop reaches it as
	 * a code entry, so jump targets have to be code entries rather than operand entries. A missing
	 * user function or a wrong argument count throws ParseException before any bytes are written.
	 */
	public void generateByteCode(Map functions, Map constantPool, String className) throws ParseException
	{
		if(byteCode != null) return;
		this.constantPool = constantPool;
		for(Iterator iter = functionCalls.iterator(); iter.hasNext();)
		{
			FunctionCall call = (FunctionCall) iter.next();
			FunctionCode target = (FunctionCode) functions.get(call.functionName);
			if(target == null) throw new ParseException("Function '" + call.functionName + "' cannot be found.");
			if(target.params.size() != call.paramCount)
				throw new ParseException("Function '" + call.functionName + "' is called with illegal arguments.");
		}
		functionCalls.clear();
		// One F per parameter, so two parameters give (FF)F.
		methodDescription = "(";
		for(int i = 0; i < params.size(); ++i)
		{
			methodDescription += "F";
		}
		methodDescription += ")F";

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		int callee;
		float val;
		// Both counters restart, so maxStack reflects only this body.
		maxStack = nowStack = 0;
		// Holds the forward branches whose offsets are patched after the loop.
		List label = new ArrayList();
		for(Iterator iter = operations.iterator(); iter.hasNext();)
		{
			Operand oper = (Operand) iter.next();
			// Records where this entry's bytes begin; jumps to this entry read that value.
			oper.addr = byteOut.size();
			switch(oper.intValue)
			{
			// The float length becomes an int and a float array is created, which ASTORE then pops
			// into the slot named by the next entry.
			case NEWARRAY:
				byteOut.write(Instruction.F2I);
				byteOut.write(Instruction.NEWARRAY);
				// array element type: float
				byteOut.write(6);
				writeASTORE(byteOut, ((Operand) iter.next()).intValue);
				break;
			case POP:
				byteOut.write(Instruction.POP);
				removeStack(1);
				break;
			case LOAD:
				val = ((Operand) iter.next()).floatValue;
				writeLOAD(byteOut, val, constantPool);
				break;
			case EQUAL:
				int varIndex = ((Operand) iter.next()).intValue;
				if(varIndex < -3)
				{
					// An index below -3 (-1 to -3 are the colours) means the target is an array
					// element whose arrayref and index are already on the stack. DUP_X2 keeps a copy
					// of the value below them, so the assignment still yields the value.
					byteOut.write(Instruction.DUP_X2);
					addStack(1);
					byteOut.write(Instruction.FASTORE);
					removeStack(3);
				}
				else
				{
					// For a scalar or colour target, DUP keeps the assigned value as the
					// expression result after the store pops one copy.
					byteOut.write(Instruction.DUP);
					addStack(1);
					writeFSTORE(byteOut, varIndex);
				}
				break;
			case PLUS_EQUAL:
				writeOpEqual(byteOut, ((Operand) iter.next()).intValue, Instruction.FADD);
				break;
			case MINUS_EQUAL:
				writeOpEqual(byteOut, ((Operand) iter.next()).intValue, Instruction.FSUB);
				break;
			case MULTIPLY_EQUAL:
				writeOpEqual(byteOut, ((Operand) iter.next()).intValue, Instruction.FMUL);
				break;
			case DIVISION_EQUAL:
				writeOpEqual(byteOut, ((Operand) iter.next()).intValue, Instruction.FDIV);
				break;
			// The stack holds the right-hand value, with arrayref and index below it when the
			// target is an element. writeBeforeOpEqual slips the current value underneath, so pow
			// takes current and right-hand values and returns one float.
			case POWER_EQUAL:
				try
				{
					varIndex = ((Operand) iter.next()).intValue;
					String method = ProcessorHelper.assembleMethod(PredefinedFunction.class.getDeclaredMethod("pow", new Class[]
					{
							Float.TYPE, Float.TYPE
					}));
					ProcessorHelper.addMethod(constantPool, method);
					int index = ProcessorHelper.getConstantIndex(constantPool, method);
					writeBeforeOpEqual(byteOut, varIndex);
					byteOut.write(Instruction.INVOKESTATIC);
					byteOut.write(index >> 8);
					byteOut.write(index & 0xFF);
					removeStack(1);
					writeAfterOpEqual(byteOut, varIndex);
				}
				catch(NoSuchMethodException e)
				{
				}
				break;
			case INTERSECTION_EQUAL:
				try
				{
					varIndex = ((Operand) iter.next()).intValue;
					String method = ProcessorHelper.assembleMethod(PredefinedFunction.class.getDeclaredMethod("intersection", new Class[]
					{
							Float.TYPE, Float.TYPE, Float.TYPE
					}));
					ProcessorHelper.addMethod(constantPool, method);
					int index = ProcessorHelper.getConstantIndex(constantPool, method);
					writeBeforeOpEqual(byteOut, varIndex);
					// continuity is pushed after the current and right-hand values as the third
					// argument. Three floats go in and one comes out, hence removeStack(2).
					writeLOAD(byteOut, continuity, constantPool);
					byteOut.write(Instruction.INVOKESTATIC);
					byteOut.write(index >> 8);
					byteOut.write(index & 0xFF);
					removeStack(2);
					writeAfterOpEqual(byteOut, varIndex);
				}
				catch(NoSuchMethodException e)
				{
				}
				break;
			case UNION_EQUAL:
				try
				{
					varIndex = ((Operand) iter.next()).intValue;
					String method = ProcessorHelper.assembleMethod(PredefinedFunction.class.getDeclaredMethod("union", new Class[]
					{
							Float.TYPE, Float.TYPE, Float.TYPE
					}));
					ProcessorHelper.addMethod(constantPool, method);
					int index = ProcessorHelper.getConstantIndex(constantPool, method);
					writeBeforeOpEqual(byteOut, varIndex);
					// Same layout as the intersection case, with union as the helper.
					writeLOAD(byteOut, continuity, constantPool);
					byteOut.write(Instruction.INVOKESTATIC);
					byteOut.write(index >> 8);
					byteOut.write(index & 0xFF);
					removeStack(2);
					writeAfterOpEqual(byteOut, varIndex);
				}
				catch(NoSuchMethodException e)
				{
				}
				break;
			// Binary float operators pop two values and push one.
			case PLUS:
				byteOut.write(Instruction.FADD);
				removeStack(1);
				break;
			case MINUS:
				byteOut.write(Instruction.FSUB);
				removeStack(1);
				break;
			case MULTIPLY:
				byteOut.write(Instruction.FMUL);
				removeStack(1);
				break;
			case DIVISION:
				byteOut.write(Instruction.FDIV);
				removeStack(1);
				break;
			case POWER:
				try
				{
					// The two operands are already on the stack in order, so only the static call
					// is emitted.
					String method = ProcessorHelper.assembleMethod(PredefinedFunction.class.getDeclaredMethod("pow", new Class[]
					{
							Float.TYPE, Float.TYPE
					}));
					ProcessorHelper.addMethod(constantPool, method);
					int index = ProcessorHelper.getConstantIndex(constantPool, method);
					byteOut.write(Instruction.INVOKESTATIC);
					byteOut.write(index >> 8);
					byteOut.write(index & 0xFF);
					removeStack(1);
				}
				catch(NoSuchMethodException e)
				{
				}
				break;
			case INTERSECTION:
				try
				{
					String method = ProcessorHelper.assembleMethod(PredefinedFunction.class.getDeclaredMethod("intersection", new Class[]
					{
							Float.TYPE, Float.TYPE, Float.TYPE
					}));
					ProcessorHelper.addMethod(constantPool, method);
					int index = ProcessorHelper.getConstantIndex(constantPool, method);
					// continuity joins the two operand values as the third argument.
					writeLOAD(byteOut, continuity, constantPool);
					byteOut.write(Instruction.INVOKESTATIC);
					byteOut.write(index >> 8);
					byteOut.write(index & 0xFF);
					removeStack(2);
				}
				catch(NoSuchMethodException e)
				{
				}
				break;
			case UNION:
				try
				{
					String method = ProcessorHelper.assembleMethod(PredefinedFunction.class.getDeclaredMethod("union", new Class[]
					{
							Float.TYPE, Float.TYPE, Float.TYPE
					}));
					ProcessorHelper.addMethod(constantPool, method);
					int index = ProcessorHelper.getConstantIndex(constantPool, method);
					writeLOAD(byteOut, continuity, constantPool);
					byteOut.write(Instruction.INVOKESTATIC);
					byteOut.write(index >> 8);
					byteOut.write(index & 0xFF);
					removeStack(2);
				}
				catch(NoSuchMethodException e)
				{
				}
				break;
			// FNEG leaves the depth unchanged.
			case NEGATIVE:
				byteOut.write(Instruction.FNEG);
				break;
			// Prefix forms leave the new value and postfix forms leave the old one; see
			// writeLeftOp and writeRightOp.
			case LEFT_PP:
				writeLeftOp(byteOut, ((Operand) iter.next()).intValue, Instruction.FADD);
				break;
			case LEFT_MM:
				writeLeftOp(byteOut, ((Operand) iter.next()).intValue, Instruction.FSUB);
				break;
			case RIGHT_PP:
				writeRightOp(byteOut, ((Operand) iter.next()).intValue, Instruction.FADD);
				break;
			case RIGHT_MM:
				writeRightOp(byteOut, ((Operand) iter.next()).intValue, Instruction.FSUB);
				break;
			case LESS:
				writeCompare(byteOut, Instruction.IFLT);
				break;
			case GREATER:
				writeCompare(byteOut, Instruction.IFGT);
				break;
			case LESS_EQUAL:
				writeCompare(byteOut, Instruction.IFLE);
				break;
			case GREATER_EQUAL:
				writeCompare(byteOut, Instruction.IFGE);
				break;
			case EQUAL_EQUAL:
				writeCompare(byteOut, Instruction.IFEQ);
				break;
			case NOT_EQUAL:
				writeCompare(byteOut, Instruction.IFNE);
				break;
			// Compares the value with 0 using IFEQ, so 0.0 gives 1.0 and any other value, NaN
			// included, gives 0.0.
			case NOT:
				byteOut.write(Instruction.FCONST_0);
				addStack(1);
				writeCompare(byteOut, Instruction.IFEQ);
				break;
			case AND:
				// The right operand is tested first, though both are already evaluated. From the
				// first IFEQ at p, the layout is: FCONST_0 p+3, FCMPG p+4, IFEQ p+5, FCONST_1 p+8,
				// GOTO p+9, POP p+12, FCONST_0 p+13, end p+14. Branch offsets count from the branch
				// itself, so 12 lands on POP, 8 from p+5 on p+13 and 5 from p+9 on p+14.
				byteOut.write(Instruction.FCONST_0);
				addStack(1);
				byteOut.write(Instruction.FCMPG);
				removeStack(1);
				writeJump(byteOut, Instruction.IFEQ, 12);
				byteOut.write(Instruction.FCONST_0);
				byteOut.write(Instruction.FCMPG);
				writeJump(byteOut, Instruction.IFEQ, 8);
				byteOut.write(Instruction.FCONST_1);
				writeJump(byteOut, Instruction.GOTO, 5);
				byteOut.write(Instruction.POP);
				byteOut.write(Instruction.FCONST_0);
				removeStack(1);
				break;
			// Mirror of AND, using IFNE with the constants swapped. A nonzero right operand jumps
			// to POP then FCONST_1, and a nonzero left operand jumps to FCONST_1 at p+13.
			// Otherwise FCONST_0 runs and GOTO skips to the end. A NaN operand compares as 1 and
			// counts as true.
			case OR:
				byteOut.write(Instruction.FCONST_0);
				addStack(1);
				byteOut.write(Instruction.FCMPG);
				removeStack(1);
				writeJump(byteOut, Instruction.IFNE, 12);
				byteOut.write(Instruction.FCONST_0);
				byteOut.write(Instruction.FCMPG);
				writeJump(byteOut, Instruction.IFNE, 8);
				byteOut.write(Instruction.FCONST_0);
				writeJump(byteOut, Instruction.GOTO, 5);
				byteOut.write(Instruction.POP);
				byteOut.write(Instruction.FCONST_1);
				removeStack(1);
				break;
			// Consumes the arrayref and int index left by ARRAYINDEX and pushes the element.
			case LOADARRAY:
				byteOut.write(Instruction.FALOAD);
				removeStack(1);
				break;
			case LOADVARIABLE:
				varIndex = ((Operand) iter.next()).intValue;
				writeFLOAD(byteOut, varIndex);
				addStack(1);
				break;
			case CALL:
				// A built-in carries an Operand index; a user function carries its name as a
				// String.
				Object calleeEntry = iter.next();
				if(calleeEntry instanceof Operand)
				{
					callee = ((Operand) calleeEntry).intValue;
					try
					{
						// The helper is found by reflection as a static method named FUNCS[callee]
						// with FUNCARGS[callee] float parameters.
						String method = ProcessorHelper.assembleMethod(PredefinedFunction.class.getDeclaredMethod(ProcessorHelper.FUNCS[callee],
                                Collections.nCopies(ProcessorHelper.FUNCARGS[callee], Float.TYPE).toArray(new Class[0])));
						ProcessorHelper.addMethod(constantPool, method);
						int index = ProcessorHelper.getConstantIndex(constantPool, method);
						byteOut.write(Instruction.INVOKESTATIC);
						byteOut.write(index >> 8);
						byteOut.write(index & 0xFF);
						// n arguments go in and one float comes out. For a zero-argument built-in
						// this is removeStack(-1), a net push of one.
						removeStack(ProcessorHelper.FUNCARGS[callee] - 1);
					}
					catch(NoSuchMethodException e)
					{
					}
				}
				else
				{
					// Builds the constant-pool key for a method of className with one F per
					// parameter, so a two-parameter callee ends in |(FF)F. The check at the start
					// of this method ensures the map lookup below finds the callee.
					String method = "M" + className + "|" + calleeEntry + "|(";
					int params = ((FunctionCode) functions.get(calleeEntry)).params.size();
					for(int i = 0; i < params; ++i)
					{
						method += 'F';
					}
					method += ")F";
					ProcessorHelper.addMethod(constantPool, method);
					int index = ProcessorHelper.getConstantIndex(constantPool, method);
					byteOut.write(Instruction.INVOKESTATIC);
					byteOut.write(index >> 8);
					byteOut.write(index & 0xFF);
					removeStack(params - 1);
				}
				break;
			// Tests the value against 0. IFEQ branches when FCMPG gives 0, so NaN, which gives 1,
			// does not branch. The two removeStack calls account for FCMPG and for the branch
			// popping its int.
			case JUMPZERO:
				byteOut.write(Instruction.FCONST_0);
				addStack(1);
				byteOut.write(Instruction.FCMPG);
				removeStack(1);
				int index = ((Operand) iter.next()).intValue;
				int addr = ((Operand) operations.get(index)).addr;
				// A forward target has not been emitted yet, so its addr is still -1. The branch
				// opcode's position is recorded here so its two operand bytes can be patched once
				// the whole body is laid out. A backward target's offset is written at once,
				// counted from the branch opcode.
				if(addr == -1) label.add(new SaveAddr(((Operand) operations.get(index)), byteOut.size()));
				// A backward jump from a branch at byte 30 to a target at byte 10 writes -20,
				// stored as the bytes 0xFF 0xEC.
				writeJump(byteOut, Instruction.IFEQ, addr == -1 ? addr : addr - byteOut.size());
				removeStack(1);
				break;
			case JUMPNONZERO:
				byteOut.write(Instruction.FCONST_0);
				addStack(1);
				byteOut.write(Instruction.FCMPG);
				removeStack(1);
				// Same as JUMPZERO but with IFNE, so it branches when the value is nonzero or NaN.
				index = ((Operand) iter.next()).intValue;
				addr = ((Operand) operations.get(index)).addr;
				if(addr == -1) label.add(new SaveAddr(((Operand) operations.get(index)), byteOut.size()));
				writeJump(byteOut, Instruction.IFNE, addr == -1 ? addr : addr - byteOut.size());
				removeStack(1);
				break;
			// Unconditional jump; nothing is popped.
			case JUMP:
				index = ((Operand) iter.next()).intValue;
				addr = ((Operand) operations.get(index)).addr;
				if(addr == -1) label.add(new SaveAddr(((Operand) operations.get(index)), byteOut.size()));
				writeJump(byteOut, Instruction.GOTO, addr == -1 ? addr : addr - byteOut.size());
				break;
			// FRETURN pops the float result.
			case RETURN_VALUE:
				byteOut.write(Instruction.FRETURN);
				removeStack(1);
				break;
			case ARRAYINDEX:
				byteOut.write(Instruction.F2I);
				writeALOAD(byteOut, ((Operand) iter.next()).intValue);
				byteOut.write(Instruction.SWAP);
				break;
			}
		}
		byteCode = byteOut.toByteArray();
		// By now every target has an addr. The offset counts from the branch opcode and overwrites
		// the -1 placeholder bytes after it: a branch at 40 with a target at 95 gets the bytes
		// 0x00 0x37.
		for(Iterator iter = label.iterator(); iter.hasNext();)
		{
			SaveAddr save = (SaveAddr) iter.next();
			int value = save.target.addr - save.byteCodeAddr;
			byteCode[save.byteCodeAddr + 1] = (byte) (value >> 8);
			byteCode[save.byteCodeAddr + 2] = (byte) (value & 0xFF);
		}
	}

	/**
	 * Turns the two floats on the stack into 1.0 when FCMPG's result satisfies op, and into 0.0
	 * otherwise, so the depth drops from two to one.
	 */
	private void writeCompare(ByteArrayOutputStream byteOut, int op)
	{
		// FCMPG pushes 1 when either operand is NaN. As a result, GREATER, GREATER_EQUAL and
		// NOT_EQUAL yield 1.0 for NaN, while LESS, LESS_EQUAL and EQUAL_EQUAL yield 0.0.
		// FCMPG turns the two floats into one int, which the branch then takes.
		byteOut.write(Instruction.FCMPG);
		removeStack(1);
		// Offsets count from the branch opcode: 7 spans the 3-byte branch, FCONST_0 and the
		// 3-byte GOTO up to FCONST_1. The 4 below spans the GOTO and FCONST_1.
		writeJump(byteOut, op, 7);
		removeStack(1);
		byteOut.write(Instruction.FCONST_0);
		writeJump(byteOut, Instruction.GOTO, 4);
		byteOut.write(Instruction.FCONST_1);
		addStack(1);
	}

	/**
	 * Writes the opcode, then a signed 16-bit offset high byte first. ByteArrayOutputStream.write
	 * keeps only the low 8 bits of each int, so -1 becomes 0xFF 0xFF.
	 */
	private void writeJump(ByteArrayOutputStream byteOut, int op, int addr)
	{
		byteOut.write(op);
		byteOut.write(addr >> 8);
		byteOut.write(addr & 0xFF);
	}

	/**
	 * Prefix step by 1. For an element, DUP2 keeps arrayref and index for the store, the new value
	 * is computed, and DUP_X2 leaves a copy beneath them as the result. For a variable, the new
	 * value is duplicated before the store.
	 */
	private void writeLeftOp(ByteArrayOutputStream byteOut, int varIndex, byte op)
	{
		if(varIndex < -3)
		{
			byteOut.write(Instruction.DUP2);
			addStack(2);
			byteOut.write(Instruction.FALOAD);
			removeStack(1);
			byteOut.write(Instruction.FCONST_1);
			addStack(1);
			byteOut.write(op);
			removeStack(1);
			byteOut.write(Instruction.DUP_X2);
			addStack(1);
			byteOut.write(Instruction.FASTORE);
			removeStack(3);
		}
		else
		{
			writeFLOAD(byteOut, varIndex);
			byteOut.write(Instruction.FCONST_1);
			addStack(1);
			byteOut.write(op);
			removeStack(1);
			byteOut.write(Instruction.DUP);
			addStack(1);
			writeFSTORE(byteOut, varIndex);
		}
	}

	/**
	 * Postfix form: the old value is copied before the ±1, so it stays as the result while the new
	 * value is stored. If an element holds 4, i++ leaves 4 and stores 5.
	 */
	private void writeRightOp(ByteArrayOutputStream byteOut, int varIndex, byte op)
	{
		if(varIndex < -3)
		{
			byteOut.write(Instruction.DUP2);
			addStack(2);
			byteOut.write(Instruction.FALOAD);
			removeStack(1);
			byteOut.write(Instruction.DUP_X2);
			addStack(1);
			byteOut.write(Instruction.FCONST_1);
			addStack(1);
			byteOut.write(op);
			removeStack(1);
			byteOut.write(Instruction.FASTORE);
			removeStack(3);
		}
		else
		{
			writeFLOAD(byteOut, varIndex);
			byteOut.write(Instruction.DUP);
			addStack(1);
			byteOut.write(Instruction.FCONST_1);
			addStack(1);
			byteOut.write(op);
			removeStack(1);
			writeFSTORE(byteOut, varIndex);
		}
	}

	/**
	 * 0, 1 and 2 use single-byte FCONST forms, and because -0.0F == 0.0F, negative zero also gets
	 * FCONST_0. Other values use the index of the key F plus Float.toString(val), so 3.5 looks up
	 * F3.5. LDC takes one index byte, so indices of 256 and above need LDC_W.
	 */
	private void writeLOAD(ByteArrayOutputStream byteOut, float val, Map constantPool)
	{
		if(val == 0.0F)
		{
			byteOut.write(Instruction.FCONST_0);
		}
		else if(val == 1.0F)
		{
			byteOut.write(Instruction.FCONST_1);
		}
		else if(val == 2.0F)
		{
			byteOut.write(Instruction.FCONST_2);
		}
		else
		{
			int index = ProcessorHelper.getConstantIndex(constantPool, "F" + Float.toString(val));
			if(index < 256)
			{
				byteOut.write(Instruction.LDC);
				byteOut.write(index);
			}
			else
			{
				byteOut.write(Instruction.LDC_W);
				byteOut.write(index >> 8);
				byteOut.write(index & 0xFF);
			}
		}
		addStack(1);
	}

	/**
	 * Compound assignment: arranges the current and right-hand values, combines them with op, then
	 * stores the result and leaves it on the stack.
	 */
	private void writeOpEqual(ByteArrayOutputStream byteOut, int varIndex, int op)
	{
		writeBeforeOpEqual(byteOut, varIndex);
		byteOut.write(op);
		removeStack(1);
		writeAfterOpEqual(byteOut, varIndex);
	}

	/**
	 * For an element the stack goes arrayref, index, v → v, arrayref, index, v (DUP_X2) → v,
	 * arrayref, index (POP) → arrayref, index, v, arrayref, index (DUP2_X1) → arrayref, index, v,
	 * a[index] (FALOAD) → arrayref, index, a[index], v (SWAP). For a variable, a load then SWAP
	 * gives x, v.
	 */
	private void writeBeforeOpEqual(ByteArrayOutputStream byteOut, int varIndex)
	{
		if(varIndex < -3)
		{
			byteOut.write(Instruction.DUP_X2);
			addStack(1);
			byteOut.write(Instruction.POP);
			removeStack(1);
			byteOut.write(Instruction.DUP2_X1);
			addStack(2);
			byteOut.write(Instruction.FALOAD);
			removeStack(1);
			byteOut.write(Instruction.SWAP);
		}
		else
		{
			writeFLOAD(byteOut, varIndex);
			byteOut.write(Instruction.SWAP);
		}
	}

	/**
	 * Stores the result and leaves a copy. DUP_X2 puts it below arrayref and index so FASTORE
	 * consumes those three; DUP does the same job for a plain store.
	 */
	private void writeAfterOpEqual(ByteArrayOutputStream byteOut, int varIndex)
	{
		if(varIndex < -3)
		{
			byteOut.write(Instruction.DUP_X2);
			addStack(1);
			byteOut.write(Instruction.FASTORE);
			removeStack(3);
		}
		else
		{
			byteOut.write(Instruction.DUP);
			addStack(1);
			writeFSTORE(byteOut, varIndex);
		}
	}

	/**
	 * -1, -2 and -3 are red, green and blue, written with PUTSTATIC; each field is added to the
	 * pool before its key is looked up. Slots 0 to 3 use one-byte forms, 4 to 255 use FSTORE with
	 * an index byte, and 256 and above use the WIDE prefix with two bytes, so slot 300 becomes
	 * WIDE FSTORE 0x01 0x2C.
	 */
	private void writeFSTORE(ByteArrayOutputStream byteOut, int varIndex)
	{
		int field;
		// negative indices address the static colour fields of PredefinedFunction
		switch(varIndex)
		{
		case -1:
			ProcessorHelper.addField(constantPool, "edu/evvonia/sce/fx3d/processor/PredefinedFunction", "red", "F");
			field = ((Integer) constantPool.get("Ledu/evvonia/sce/fx3d/processor/PredefinedFunction|red|F")).intValue();
			byteOut.write(Instruction.PUTSTATIC);
			byteOut.write(field >> 8);
			byteOut.write(field & 0xFF);
			break;
		case -2:
			ProcessorHelper.addField(constantPool, "edu/evvonia/sce/fx3d/processor/PredefinedFunction", "green", "F");
			field = ((Integer) constantPool.get("Ledu/evvonia/sce/fx3d/processor/PredefinedFunction|green|F")).intValue();
			byteOut.write(Instruction.PUTSTATIC);
			byteOut.write(field >> 8);
			byteOut.write(field & 0xFF);
			break;
		case -3:
			ProcessorHelper.addField(constantPool, "edu/evvonia/sce/fx3d/processor/PredefinedFunction", "blue", "F");
			field = ((Integer) constantPool.get("Ledu/evvonia/sce/fx3d/processor/PredefinedFunction|blue|F")).intValue();
			byteOut.write(Instruction.PUTSTATIC);
			byteOut.write(field >> 8);
			byteOut.write(field & 0xFF);
			break;
		case 0:
			byteOut.write(Instruction.FSTORE_0);
			break;
		case 1:
			byteOut.write(Instruction.FSTORE_1);
			break;
		case 2:
			byteOut.write(Instruction.FSTORE_2);
			break;
		case 3:
			byteOut.write(Instruction.FSTORE_3);
			break;
		default:
			if(varIndex < 256)
			{
				byteOut.write(Instruction.FSTORE);
				byteOut.write(varIndex);
			}
			else
			{
				byteOut.write(Instruction.WIDE);
				byteOut.write(Instruction.FSTORE);
				byteOut.write(varIndex >> 8);
				byteOut.write(varIndex & 0xFF);
			}
		}
		removeStack(1);
	}

	/**
	 * Mirror of writeFSTORE with GETSTATIC and the FLOAD forms; it pushes one value.
	 */
	private void writeFLOAD(ByteArrayOutputStream byteOut, int varIndex)
	{
		int field;
		// negative indices address the static colour fields of PredefinedFunction
		switch(varIndex)
		{
		case -1:
			ProcessorHelper.addField(constantPool, "edu/evvonia/sce/fx3d/processor/PredefinedFunction", "red", "F");
			field = ((Integer) constantPool.get("Ledu/evvonia/sce/fx3d/processor/PredefinedFunction|red|F")).intValue();
			byteOut.write(Instruction.GETSTATIC);
			byteOut.write(field >> 8);
			byteOut.write(field & 0xFF);
			break;
		case -2:
			ProcessorHelper.addField(constantPool, "edu/evvonia/sce/fx3d/processor/PredefinedFunction", "green", "F");
			field = ((Integer) constantPool.get("Ledu/evvonia/sce/fx3d/processor/PredefinedFunction|green|F")).intValue();
			byteOut.write(Instruction.GETSTATIC);
			byteOut.write(field >> 8);
			byteOut.write(field & 0xFF);
			break;
		case -3:
			ProcessorHelper.addField(constantPool, "edu/evvonia/sce/fx3d/processor/PredefinedFunction", "blue", "F");
			field = ((Integer) constantPool.get("Ledu/evvonia/sce/fx3d/processor/PredefinedFunction|blue|F")).intValue();
			byteOut.write(Instruction.GETSTATIC);
			byteOut.write(field >> 8);
			byteOut.write(field & 0xFF);
			break;
		case 0:
			byteOut.write(Instruction.FLOAD_0);
			break;
		case 1:
			byteOut.write(Instruction.FLOAD_1);
			break;
		case 2:
			byteOut.write(Instruction.FLOAD_2);
			break;
		case 3:
			byteOut.write(Instruction.FLOAD_3);
			break;
		default:
			if(varIndex < 256)
			{
				byteOut.write(Instruction.FLOAD);
				byteOut.write(varIndex);
			}
			else
			{
				byteOut.write(Instruction.WIDE);
				byteOut.write(Instruction.FLOAD);
				byteOut.write(varIndex >> 8);
				byteOut.write(varIndex & 0xFF);
			}
		}
		addStack(1);
	}

	/**
	 * Loads an array reference from a local slot, with the same index encoding as writeFLOAD but
	 * no colour cases.
	 */
	private void writeALOAD(ByteArrayOutputStream byteOut, int varIndex)
	{
		switch(varIndex)
		{
		case 0:
			byteOut.write(Instruction.ALOAD_0);
			break;
		case 1:
			byteOut.write(Instruction.ALOAD_1);
			break;
		case 2:
			byteOut.write(Instruction.ALOAD_2);
			break;
		case 3:
			byteOut.write(Instruction.ALOAD_3);
			break;
		default:
			if(varIndex < 256)
			{
				byteOut.write(Instruction.ALOAD);
				byteOut.write(varIndex);
			}
			else
			{
				byteOut.write(Instruction.WIDE);
				byteOut.write(Instruction.ALOAD);
				byteOut.write(varIndex >> 8);
				byteOut.write(varIndex & 0xFF);
			}
		}
		addStack(1);
	}

	/**
	 * Pops the array reference that NEWARRAY created into a local slot.
	 */
	private void writeASTORE(ByteArrayOutputStream byteOut, int varIndex)
	{
		switch(varIndex)
		{
		case 0:
			byteOut.write(Instruction.ASTORE_0);
			break;
		case 1:
			byteOut.write(Instruction.ASTORE_1);
			break;
		case 2:
			byteOut.write(Instruction.ASTORE_2);
			break;
		case 3:
			byteOut.write(Instruction.ASTORE_3);
			break;
		default:
			if(varIndex < 256)
			{
				byteOut.write(Instruction.ASTORE);
				byteOut.write(varIndex);
			}
			else
			{
				byteOut.write(Instruction.WIDE);
				byteOut.write(Instruction.ASTORE);
				byteOut.write(varIndex >> 8);
				byteOut.write(varIndex & 0xFF);
			}
		}
		removeStack(1);
	}

	/**
	 * One list entry: either an int (code, slot, jump target index or built-in index) or a float
	 * constant. addr stays -1 until generateByteCode reaches the entry as a code entry, and that
	 * -1 marks a forward jump target.
	 */
	private static class Operand
	{
		public final int intValue;
		public final float floatValue;
		public int addr = -1;

		public Operand(int intValue)
		{
			this.intValue = intValue;
			floatValue = 0.0F;
		}

		public Operand(float floatValue)
		{
			intValue = 0;
			this.floatValue = floatValue;
		}
	}

	/**
	 * JVM opcode bytes used by the emitter, with values from the JVM instruction set.
	 */
	private static class Instruction
	{
		public static final byte POP = (byte) 0x57;
		public static final byte SWAP = (byte) 0x5f;
		public static final byte DUP = (byte) 0x59;
		public static final byte DUP_X1 = (byte) 0x5a;
		public static final byte DUP_X2 = (byte) 0x5b;
		public static final byte DUP2 = (byte) 0x5c;
		public static final byte DUP2_X1 = (byte) 0x5d;
		public static final byte DUP2_X2 = (byte) 0x5e;
		public static final byte F2D = (byte) 0x8d;
		public static final byte F2I = (byte) 0x8b;
		public static final byte D2F = (byte) 0x90;
		public static final byte FADD = (byte) 0x62;
		public static final byte FSUB = (byte) 0x66;
		public static final byte FDIV = (byte) 0x6e;
		public static final byte FREM = (byte) 0x72;
		public static final byte FMUL = (byte) 0x6a;
		public static final byte FNEG = (byte) 0x76;
		public static final byte FCMPG = (byte) 0x96;
		public static final byte FCMPL = (byte) 0x95;
		public static final byte FALOAD = (byte) 0x30;
		public static final byte FASTORE = (byte) 0x51;
		public static final byte FLOAD = (byte) 0x17;
		public static final byte FLOAD_0 = (byte) 0x22;
		public static final byte FLOAD_1 = (byte) 0x23;
		public static final byte FLOAD_2 = (byte) 0x24;
		public static final byte FLOAD_3 = (byte) 0x25;
		public static final byte FSTORE = (byte) 0x38;
		public static final byte FSTORE_0 = (byte) 0x43;
		public static final byte FSTORE_1 = (byte) 0x44;
		public static final byte FSTORE_2 = (byte) 0x45;
		public static final byte FSTORE_3 = (byte) 0x46;
		public static final byte FCONST_0 = (byte) 0x0b;
		public static final byte FCONST_1 = (byte) 0x0c;
		public static final byte FCONST_2 = (byte) 0x0d;
		public static final byte LDC_W = (byte) 0x13;
		public static final byte LDC = (byte) 0x12;
		public static final byte NEWARRAY = (byte) 0xbc;
		public static final byte FRETURN = (byte) 0xae;
		public static final byte ALOAD = (byte) 0x19;
		public static final byte ALOAD_0 = (byte) 0x2a;
		public static final byte ALOAD_1 = (byte) 0x2b;
		public static final byte ALOAD_2 = (byte) 0x2c;
		public static final byte ALOAD_3 = (byte) 0x2d;
		public static final byte ASTORE = (byte) 0x3a;
		public static final byte ASTORE_0 = (byte) 0x4b;
		public static final byte ASTORE_1 = (byte) 0x4c;
		public static final byte ASTORE_2 = (byte) 0x4d;
		public static final byte ASTORE_3 = (byte) 0x4e;
		public static final byte WIDE = (byte) 0xc4;
		public static final byte GOTO = (byte) 0xa7;
		public static final byte IFEQ = (byte) 0x99;
		public static final byte IFNE = (byte) 0x9a;
		public static final byte IFLT = (byte) 0x9b;
		public static final byte IFGE = (byte) 0x9c;
		public static final byte IFGT = (byte) 0x9d;
		public static final byte IFLE = (byte) 0x9e;
		public static final byte INVOKESTATIC = (byte) 0xb8;
		public static final byte GETSTATIC = (byte) 0xb2;
		public static final byte PUTSTATIC = (byte) 0xb3;
	}

	/**
	 * Bundles a parsed value with three lists, each created empty. The list references are final,
	 * but their contents may change.
	 */
	public static class ParserObject
	{
		public Object object;
		public final List nextChain = new ArrayList(), breakChain = new ArrayList(), loopChain = new ArrayList();
	}

	/**
	 * Immutable pair of a position and a length.
	 */
	public static class Variable
	{
		public final int position, length;

		public Variable(int position, int length)
		{
			this.position = position;
			this.length = length;
		}
	}

	/**
	 * Records a call to a function not yet resolved: the operations index of its name entry, the
	 * name and the argument count, which generateByteCode checks.
	 */
	private static class FunctionCall
	{
		public final int callPosition, paramCount;
		public final String functionName;

		public FunctionCall(int callPosition, String functionName, int paramCount)
		{
			this.callPosition = callPosition;
			this.functionName = functionName;
			this.paramCount = paramCount;
		}
	}

	/**
	 * A branch waiting for its offset. It holds the target entry, whose addr is set later in the
	 * same pass, and the byte offset of the branch opcode.
	 */
	private static class SaveAddr
	{
		public final Operand target;
		public final int byteCodeAddr;

		public SaveAddr(Operand target, int byteCodeAddr)
		{
			this.target = target;
			this.byteCodeAddr = byteCodeAddr;
		}
	}
}

/*
 * Executes a single instruction of a stack machine either forward or backward, so a program
 * animator can step a program and then step it back. executeInstruction dispatches on the opcode:
 * flag 2 of the passed flags selects doing or undoing, and flag 3 is set whenever pc has been
 * moved so the caller does not advance it. Operands and results travel on evalStack, while
 * saveStack keeps values that an instruction destroys, usually only in mode 0, so the matching
 * undo can pop them back. callStack holds return addresses, and dynamStack holds entries read
 * through getDynamLevel and getDynamAddr. Undo only rebuilds the earlier state when instructions
 * are undone in exact reverse order, because all these stacks are last-in first-out and shared by
 * every opcode.
 */
package emachine;

import animator.AnimatorIO;
import animator.ProgramAnimator;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * A single instance must execute and undo every instruction of one run, because the stacks below
 * carry state from each instruction to the next and from each do to its undo.
 */
class ExecuteInstruction implements EmachineConstants {
	/**
	 * Created once from the ProgramAnimator; opcodes 41 to 43 send file opening, reading and
	 * writing, and their undos, through it.
	 */
	private AnimatorIO animatorIO;
	/**
	 * Operand stack shared by the arithmetic, comparison and jump opcodes; binary operators pop
	 * the right operand first. Elements are cast to EmachineDataValue on every pop, so only such
	 * values may be pushed.
	 */
	private Stack evalStack = new Stack();
	// Contains saved values needed to implement undo.
	private Stack saveStack = new Stack();
	// Used by calls and return.
	private Stack callStack = new Stack();
	// Used by dynamic variables.
	private Stack dynamStack = new Stack();
	/**
	 * Receives entries that opcode 40 removes from dynamStack, so that undoing opcode 40 can put
	 * the same entry back on top.
	 */
	private Stack saveDynamStack = new Stack();

	ExecuteInstruction(ProgramAnimator pa) {
		animatorIO = new AnimatorIO(pa);
	}

	/**
	 * Depth of dynamStack, which rises with opcode 39 and falls with opcode 40; valid indices for
	 * getDynamAddr run from 0 to this value minus 1.
	 */
	int getDynamLevel() {
		return dynamStack.size();
	}

	/**
	 * Reads an entry without removing it. Stack.elementAt counts from the bottom, so index 0 is
	 * the oldest entry and getDynamLevel() - 1 is the top. An out-of-range index raises
	 * ArrayIndexOutOfBoundsException, which the catch in executeInstruction does not convert.
	 */
	int getDynamAddr(int i) {
		return ((EmachineDataValue)dynamStack.elementAt(i)).intDataValue();
	}

	// Flag 2 set means the step is done, otherwise it is undone.
	// Flag 3 is set after a jump so the pc is not advanced.
	// Data types: 0 boolean, 1 int, 2 float, 3 enum, 4 char.
	void executeInstruction(EmachineInstruction instruction,
	    int dataAddress, EmachineDataValue immValue, Emachine emachine,
	    EmachineFlags emachineFlags, DataMemory dataMemory, Labels labels,
	    Variables variables, EmachineAddress emachineAddress, Strings strings)
	    throws InternalEmachineException {
		// Only InternalEmachineException and EmptyStackException are handled below; the second
		// turns a pop of an empty stack into an InternalEmachineException.
		try {

			// Each case tests flag 2 to choose between doing and undoing. Undo must use the same
			// mode as the do, because mode 0 cases push onto saveStack and their undo pops the
			// same number of entries.
			switch (instruction.opcode()) {
			case 0: // value := immediate
				// Undo assumes the immediate just pushed is still on top, which holds when every
				// later instruction has already been undone.
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					evalStack.push(immValue);
				} else
					// Undo the step.
					evalStack.pop();
				break;
			case 1: // value := address
				// The data address itself, not the value stored there, becomes an int operand.
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					evalStack.push(new EmachineDataValue(dataAddress));
				} else
					// Undo the step.
					evalStack.pop();
				break;
			// Undo pushes immValue back onto evalStack in place of the stored value, so the caller
			// must pass that value in immValue when undoing.
			case 2: // address := stack
				//
				// The mode has the following meaning:
				// 0: Save the old data value for undo.
				// 1: Simply do the assignment.
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					if (instruction.mode() == 0) {
						// Read before the write below; reading afterwards would save the new
						// value, and undo could not restore the old one.
						EmachineDataValue oldValue = dataMemory.readData(dataAddress);
						saveStack.push(oldValue);
					}
					EmachineDataValue d = (EmachineDataValue)evalStack.pop();
					dataMemory.writeData(d, dataAddress, true);
				} else {
					// Undo the step.
					evalStack.push(immValue);
					// Only mode 0 saved the old value, so in mode 1 undo leaves the assigned value
					// in memory.
					if (instruction.mode() == 0) {
						EmachineDataValue d = (EmachineDataValue)saveStack.pop();
						dataMemory.writeData(d, dataAddress, true);
					}
				}
				break;
			// Sets ir from the popped operand. Example: with ir 5 and 9 on top, do saves 5 in mode
			// 0 and sets ir to 9; undo pushes ir, now 9, back as the operand and restores ir to 5
			// from saveStack.
			case 3:
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					if (instruction.mode() == 0) {
						// automatic push.
						int t = emachineAddress.getIr();
						saveStack.push(new EmachineDataValue(t));
					}
					// Actually change the ir value.
					emachineAddress.setIr(
					    ((EmachineDataValue)evalStack.pop()).intDataValue());
				} else {
					// Undo the step.
					int t = emachineAddress.getIr();
					// Until it is restored, ir still equals the operand the do popped, so pushing
					// it first rebuilds the eval stack.
					evalStack.push(new EmachineDataValue(t));
					if (instruction.mode() == 0)
						emachineAddress.setIr(
						    ((EmachineDataValue)saveStack.pop()).intDataValue());
				}
				break;
			// Same as opcode 3 but for ar: the popped operand becomes ar, and mode 0 keeps the old
			// ar on saveStack for undo.
			case 4:
				// Do the step.
				if (emachineFlags.getFlag(2)) {
					if (instruction.mode() == 0) {
						// automatic push.
						int t = emachineAddress.getAr();
						saveStack.push(new EmachineDataValue(t));
					}
					// Actually change the ar value.
					emachineAddress.setAr(
					    ((EmachineDataValue)evalStack.pop()).intDataValue());
				} else {
					// Undo the step.
					int t = emachineAddress.getAr();
					// Current ar equals the popped operand until it is restored on the following
					// lines, so this push must come first.
					evalStack.push(new EmachineDataValue(t));
					if (instruction.mode() == 0)
						emachineAddress.setAr(
						    ((EmachineDataValue)saveStack.pop()).intDataValue());
				}
				break;
			// Sets ir from the immediate rather than from the stack, so undo has no eval stack
			// entry to rebuild; only mode 0 lets undo restore the former ir.
			case 5:
				// Do the step.
				if (emachineFlags.getFlag(2)) {
					if (instruction.mode() == 0) {
						// automatic push.
						int t = emachineAddress.getIr();
						saveStack.push(new EmachineDataValue(t));
					}
					// Actually change the ir value.
					emachineAddress.setIr(immValue.intDataValue());
				} else {
					// Undo the step.
					if (instruction.mode() == 0)
						emachineAddress.setIr(
						    ((EmachineDataValue)saveStack.pop()).intDataValue());
				}
				break;
			// Immediate version of opcode 4 for ar; as in opcode 5, only mode 0 saves what undo
			// needs to restore ar.
			case 6:
				// Do the step.
				if (emachineFlags.getFlag(2)) {
					if (instruction.mode() == 0) {
						// automatic push.
						int t = emachineAddress.getAr();
						saveStack.push(new EmachineDataValue(t));
					}
					// Actually change the ar value.
					emachineAddress.setAr(immValue.intDataValue());
				} else {
					// Undo the step.
					if (instruction.mode() == 0)
						emachineAddress.setAr(
						    ((EmachineDataValue)saveStack.pop()).intDataValue());
				}
				break;
			// Binary operator pattern shared by opcodes 7 to 10, 12 to 14, 18 and 24 to 29: pop
			// two operands, save them in mode 0, push one result; undo pops the result and pushes
			// operands back.
			case 7: // stack + stack
				if (emachineFlags.getFlag(2)) {
					// The top is the right operand. Example: pushing 7 then 3 gives n2 = 3 and n1
					// = 7, so opcode 8 with type 1 yields 7 - 3 = 4.
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(n2);
						// Saved with n2 below n1, so undo pops n1 first, then n2, and pushes them
						// back in their original order.
						saveStack.push(n1);
					}
					// Do the step.
					switch (instruction.type()) {
					// Data type codes follow the header comment; for booleans this opcode is
					// logical OR, and enums (type 3) add as ints.
					case 0:
						evalStack.push(new EmachineDataValue(n1.boolDataValue() |
						    n2.boolDataValue()));
						break;
					case 1:
						evalStack.push(new EmachineDataValue(n1.intDataValue() +
						    n2.intDataValue()));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(n1.floatDataValue() +
						    n2.floatDataValue()));
						break;
					case 3:
						evalStack.push(new EmachineDataValue(n1.intDataValue() +
						    n2.intDataValue()));
						break;
					// The sum of two chars is an int expression in Java, so the int-valued
					// constructor is used; 'A' + 1 (65 + 1) stores the int 66.
					case 4:
						evalStack.push(new EmachineDataValue(n1.charDataValue() +
						    n2.charDataValue()));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue s = (EmachineDataValue)evalStack.pop();
					// In mode 1 nothing was saved, so the popped result fills both operand slots;
					// this keeps the eval stack depth the same as before the do.
					EmachineDataValue n1 = s;
					EmachineDataValue n2 = s;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					// Pushing n1 then n2 puts the right operand back on top, where it was before
					// the do.
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;
			// Subtraction; for booleans it is exclusive or, so true - true gives false.
			case 8: // stack - stack
				// Do the step.
				if (emachineFlags.getFlag(2)) {
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(n2);
						saveStack.push(n1);
					}
					switch (instruction.type()) {
					case 0:
						evalStack.push(new EmachineDataValue(n1.boolDataValue() ^
						    n2.boolDataValue()));
						break;
					case 1:
						evalStack.push(new EmachineDataValue(n1.intDataValue() -
						    n2.intDataValue()));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(n1.floatDataValue() -
						    n2.floatDataValue()));
						break;
					case 3:
						evalStack.push(new EmachineDataValue(n1.intDataValue() -
						    n2.intDataValue()));
						break;
					case 4:
						evalStack.push(new EmachineDataValue(n1.charDataValue() -
						    n2.charDataValue()));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue d = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = d;
					EmachineDataValue n2 = d;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;
			// Multiplication; for booleans it is logical AND, and enums are rejected.
			case 9: // stack * stack
				if (emachineFlags.getFlag(2)) {
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(n2);
						saveStack.push(n1);
					}
					// Do the step.
					switch (instruction.type()) {
					case 0:
						evalStack.push(new EmachineDataValue(n1.boolDataValue() &
						    n2.boolDataValue()));
						break;
					case 1:
						evalStack.push(new EmachineDataValue(n1.intDataValue() *
						    n2.intDataValue()));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(n1.floatDataValue() *
						    n2.floatDataValue()));
						break;
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_MUL): Invalid data type");
					case 4:
						evalStack.push(new EmachineDataValue(n1.charDataValue() *
						    n2.charDataValue()));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue s = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = s;
					EmachineDataValue n2 = s;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;
			// Division with explicit zero checks; booleans and enums are rejected.
			case 10: // stack / stack
				// Do the step.
				if (emachineFlags.getFlag(2)) {
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(n2);
						saveStack.push(n1);
					}
					switch (instruction.type()) {
					case 0:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_DIV): Invalid data type");
					case 1:
						// Checked first because Java int division by zero throws
						// ArithmeticException, which the catch below does not convert; int
						// division truncates toward zero, so -7 / 2 gives -3.
						if (n2.intDataValue() == 0)
							throw new InternalEmachineException("ExecuteInstruction." + // -
							    "executeInstruction (EM_DIV): Division by zero");
						evalStack.push(new EmachineDataValue(n1.intDataValue()
						    / n2.intDataValue()));
						break;
					case 2:
						// Float division by zero yields infinity or NaN instead of an error, so
						// this check is what rejects it; -0.0f also compares equal to 0 and is
						// rejected.
						if (n2.floatDataValue() == 0)
							throw new InternalEmachineException("ExecuteInstruction." + // -
							    "executeInstruction (EM_DIV): Division by zero");
						evalStack.push(new EmachineDataValue(n1.floatDataValue()
						    / n2.floatDataValue()));
						break;
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_DIV): Invalid data type");
					case 4:
						// Char operands are divided as ints and the quotient is an int, so 'd' / 2
						// (100 / 2) stores the int 50.
						if (n2.charDataValue() == 0)
							throw new InternalEmachineException("ExecuteInstruction." + // -
							    "executeInstruction (EM_DIV): Division by zero");
						evalStack.push(new EmachineDataValue(n1.charDataValue()
						    / n2.charDataValue()));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue d = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = d;
					EmachineDataValue n2 = d;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;
			// Negation is its own inverse, so undo applies it again: -(-5) = 5, and for booleans
			// !(!b) = b. Neither mode nor saveStack is used.
			case 11: // - stack
				// Applied the same way for do and undo.
				{
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					switch (instruction.type()) {
					case 0:
						evalStack.push(new EmachineDataValue(!n1.boolDataValue()));
						break;
					case 1:
						evalStack.push(new EmachineDataValue(-n1.intDataValue()));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(-n1.floatDataValue()));
						break;
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_NEG): Invalid data type");
					case 4:
						evalStack.push(new EmachineDataValue(-n1.charDataValue()));
						break;
					}
				}
				break;
			// Bitwise AND for ints and chars, logical AND for booleans; floats and enums are
			// rejected.
			case 12: // stack & stack
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(n2);
						saveStack.push(n1);
					}
					switch (instruction.type()) {
					case 0:
						evalStack.push(new EmachineDataValue(n1.boolDataValue() &
						    n2.boolDataValue()));
						break;
					case 1:
						evalStack.push(new EmachineDataValue(n1.intDataValue() &
						    n2.intDataValue()));
						break;
					case 2:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_AND): Invalid data type");
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_AND): Invalid data type");
					case 4:
						// The char operands pass through short and back to char, so only the low
						// 16 bits remain; 'a' (0x61) & '_' (0x5F) gives 0x41, 'A'.
						short s1 = (short)n1.charDataValue();
						short s2 = (short)n2.charDataValue();
						evalStack.push(new EmachineDataValue((char)(s1 & s2)));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue s = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = s;
					EmachineDataValue n2 = s;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;
			// Bitwise OR, logical OR for booleans; for chars, 'A' (0x41) | ' ' (0x20) gives 'a'
			// (0x61).
			case 13: // stack | stack
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(n2);
						saveStack.push(n1);
					}
					switch (instruction.type()) {
					case 0:
						evalStack.push(new EmachineDataValue(n1.boolDataValue() |
						    n2.boolDataValue()));
						break;
					case 1:
						evalStack.push(new EmachineDataValue(n1.intDataValue() |
						    n2.intDataValue()));
						break;
					case 2:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_AND): Invalid data type");
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_AND): Invalid data type");
					case 4:
						short s1 = (short)n1.charDataValue();
						short s2 = (short)n2.charDataValue();
						evalStack.push(new EmachineDataValue((char)(s1 | s2)));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue s = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = s;
					EmachineDataValue n2 = s;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;
			// Bitwise exclusive or, with logical exclusive or for booleans; it rejects the same
			// types as opcodes 12 and 13.
			case 14: // stack ^ stack
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(n2);
						saveStack.push(n1);
					}
					switch (instruction.type()) {
					case 0:
						evalStack.push(new EmachineDataValue(n1.boolDataValue() ^
						    n2.boolDataValue()));
						break;
					case 1:
						evalStack.push(new EmachineDataValue(n1.intDataValue() ^
						    n2.intDataValue()));
						break;
					case 2:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_AND): Invalid data type");
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_AND): Invalid data type");
					case 4:
						short sn1 = (short)n1.charDataValue();
						short sn2 = (short)n2.charDataValue();
						evalStack.push(new EmachineDataValue((char)(sn1 ^ sn2)));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue s = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = s;
					EmachineDataValue n2 = s;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;
			// Like opcode 11, applied the same way for do and undo, because ~(~x) = x and !(!b) =
			// b.
			case 15: //	Bitwise NOT: ~ operator in C.
				// Applied the same way for do and undo.
				{
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					switch (instruction.type()) {
					case 0:
						evalStack.push(new EmachineDataValue(!n1.boolDataValue()));
						break;
					case 1:
						evalStack.push(new EmachineDataValue(~n1.intDataValue()));
						break;
					case 2:
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_NEG): Invalid data type");
					case 4:
						// The short is widened to int, inverted and cut back to 16 bits: 'A'
						// (0x0041) becomes 0xFFBE, and inverting that again gives 0x0041.
						short sn1 = (short)n1.charDataValue();
						evalStack.push(new EmachineDataValue((char)(~sn1)));
						break;
					}
				}
				break;
			// The shift count comes from immValue, not the stack, so only one operand is popped
			// and saved.
			case 16: // stack << immediate
				if (emachineFlags.getFlag(2)) {
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0)
						saveStack.push(n1);
					// Do the step.
					switch (instruction.type()) {
					case 0:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_SHL): Invalid data type");
					// Java uses only the low five bits of an int shift count, so a count of 33
					// shifts by 1.
					case 1:
						evalStack.push(new EmachineDataValue(n1.intDataValue() <<
						    immValue.intDataValue()));
						break;
					case 2:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_SHL): Invalid data type");
					case 3:
						evalStack.push(new EmachineDataValue(n1.intDataValue() <<
						    immValue.intDataValue()));
						break;
					// Bits moved past bit 15 are lost when cast back to char: 0x4000 << 2 is
					// 0x10000, which becomes 0.
					case 4:
						// Shift the char as a short value.
						short s1 = (short)n1.charDataValue();
						evalStack.push(new EmachineDataValue((char)(s1 <<
						    immValue.intDataValue())));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					// A shift cannot be reversed from its result, so only mode 0 restores the
					// original operand; in mode 1 the shifted value stays on the stack.
					if (instruction.mode() == 0)
						n1 = (EmachineDataValue)saveStack.pop();
					evalStack.push(n1);
				}
				break;
			// Arithmetic right shift: the sign bit is copied in, so -8 >> 1 gives -4.
			case 17: // stack >> immediate
				if (emachineFlags.getFlag(2)) {
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0)
						saveStack.push(n1);
					// Do the step.
					switch (instruction.type()) {
					case 0:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_SHR): Invalid data type");
					case 1:
						evalStack.push(new EmachineDataValue(n1.intDataValue() >>
						    immValue.intDataValue()));
						break;
					case 2:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_SHR): Invalid data type");
					case 3:
						evalStack.push(new EmachineDataValue(n1.intDataValue() >>
						    immValue.intDataValue()));
						break;
					// Going through short sign-extends chars from 0x8000 up: 0x8000 becomes
					// -32768, shifts right by 1 to -16384, and casts back to 0xC000.
					case 4:
						// Shift the char as a short value.
						short s1 = (short)n1.charDataValue();
						evalStack.push(new EmachineDataValue((char)(s1 >>
						    immValue.intDataValue())));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0)
						n1 = (EmachineDataValue)saveStack.pop();
					evalStack.push(n1);
				}
				break;
			// Remainder for ints and chars only; in Java the sign follows the dividend, so -7 % 3
			// gives -1 and 7 % -3 gives 1.
			case 18: // stack % stack
				if (emachineFlags.getFlag(2)) {
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(n2);
						saveStack.push(n1);
					}
					switch (instruction.type()) {
					case 0:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_DIV): Invalid data type");
					case 1:
						// Checked because Java int remainder by zero throws ArithmeticException,
						// which would not be converted below.
						if (n2.intDataValue() == 0)
							throw new InternalEmachineException("ExecuteInstruction." + // -
							    "executeInstruction (EM_DIV): Division by zero");
						evalStack.push(new EmachineDataValue(n1.intDataValue()
						    % n2.intDataValue()));
						break;
					case 2:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_DIV): Invalid data type");
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_DIV): Invalid data type");
					case 4:
						if (n2.charDataValue() == 0)
							throw new InternalEmachineException("ExecuteInstruction." + // -
							    "executeInstruction (EM_DIV): Division by zero");
						evalStack.push(new EmachineDataValue(n1.charDataValue()
						    % n2.charDataValue()));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue d = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = d;
					EmachineDataValue n2 = d;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;
			// The type byte carries the source type in its high four bits and the target type in
			// its low four bits, using the codes of the header comment; 0x12, for example,
			// converts int to float.
			case 19: //	One of the casting functions: ord, bool, int, float, chr.
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0)
						saveStack.push(n1);
					switch ((instruction.type() & 0xF0) >> 4) {
					case 0: // boolean -> {boolean, int}
						switch (instruction.type() & 0xF) {
						case 0: // boolean -> boolean
							evalStack.push(n1);
							break;
						case 1: // boolean -> int
							// Booleans become 1 for true and 0 for false.
							EmachineDataValue d;
							if (n1.boolDataValue())
								d = new EmachineDataValue(1);
							else
								d = new EmachineDataValue(0);
							evalStack.push(d);
							break;
						case 2: // boolean -> float
						case 3: // boolean -> enum
						case 4: // boolean -> char
							throw new InternalEmachineException(
							    "ExecuteInstruction.executeInstruction (EM_CAST):" + // -
							    " Invalid data type");
						}
						break;
					case 1: // int -> {boolean, int, float, enum, char}
						switch (instruction.type() & 0xF) {
						// Any non-zero int is true, so -3 converts to true.
						case 0: // int -> boolean
							evalStack.push(new EmachineDataValue(
							    n1.intDataValue() != 0));
							break;
						case 1: // int -> int
							evalStack.push(n1);
							break;
						case 2: // int -> float
							evalStack.push(new EmachineDataValue(
							    (float)n1.intDataValue()));
							break;
						// Enum operands are read with intDataValue throughout, so the value passes
						// through unchanged.
						case 3: // int -> enum
							evalStack.push(n1);
							break;
						// The cast keeps the low 16 bits: 65601 (0x10041) becomes 0x41, 'A'.
						case 4: // int -> char
							evalStack.push(new EmachineDataValue(
							    (char)n1.intDataValue()));
							break;
						}
						break;
					case 2: // float -> {int, float, char}
						switch (instruction.type() & 0xF) {
						case 0: // float -> boolean
						case 3: // float -> enum
							throw new InternalEmachineException(
							    "ExecuteInstruction.executeInstruction (EM_CAST):" + // -
							    " Invalid data type");
						// The float-to-int cast truncates toward zero: 2.9f gives 2 and -2.9f
						// gives -2.
						case 1: // float -> int
							evalStack.push(new EmachineDataValue(
							    (int)n1.floatDataValue()));
							break;
						case 2: // float -> float
							evalStack.push(n1);
							break;
						// Goes through int first, so 65.7f truncates to 65 and becomes 'A'.
						case 4: // float -> char
							evalStack.push(new EmachineDataValue(
							    (char)(int)n1.floatDataValue()));
							break;
						}
						break;
					case 3: // enum -> {int, enum}
						switch (instruction.type() & 0xF) {
						case 0: // enum -> boolean
						case 2: // enum -> float
						case 4: // enum -> char
							throw new InternalEmachineException(
							    "ExecuteInstruction.executeInstruction (EM_CAST):" + // -
							    " Invalid data type");
						// Both targets reuse the operand because enum and int values are both read
						// as ints.
						case 1: // enum -> int
						case 3:
							evalStack.push(n1);
							break;
						}
						break;
					case 4: // char -> {int, float, char}
						switch (instruction.type() & 0xF) {
						case 0:
						case 3: // char -> boolean, enum
							throw new InternalEmachineException(
							    "ExecuteInstruction.executeInstruction (EM_CAST):" + // -
							    " Invalid data type");
						case 1: // char -> int
							evalStack.push(new EmachineDataValue(
							    (int)n1.charDataValue()));
							break;
						case 2: // char -> float
							evalStack.push(new EmachineDataValue(
							    (float)n1.charDataValue()));
							break;
						case 4: // char -> char
							evalStack.push(n1);
							break;
						}
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					// Only mode 0 restores the value from before the cast; in mode 1 the converted
					// value stays, since conversions such as float to int lose information.
					if (instruction.mode() == 0)
						n1 = (EmachineDataValue)saveStack.pop();
					evalStack.push(n1);
				}
				break;
			// Labels pair with jumps for reverse execution: doing a label records where control
			// came from, and undoing it sets pc back there, sets prevPc to the label's own pc and
			// raises flag 3 so the caller does not advance past the restored pc.
			case 20: // label
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					// Remember the previous pc for this label.
					int oldPc = emachine.getPrevPc();
					// When this label was reached by a jump, call or return, prevPc holds that
					// instruction's pc, because those opcodes set prevPc just before moving pc.
					// pushLabel here and popLabel in the undo are keyed by the same label id.
					labels.pushLabel(instruction.intData(), oldPc);
				} else {
					// Undo the step.
					emachine.setPrevPc(emachine.getPc());
					// Go back to the pc remembered for this label.
					emachine.setPc(labels.popLabel(instruction.intData()));
					// Ensure we do not advance after a jump.
					emachineFlags.setFlag(3);
				}
				break;
			// Undo changes nothing here: rewinding pc is left to undoing the label at the target,
			// which returns to the pc this jump stored in prevPc.
			case 21: // jump
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					int newPc = labels.getLabelAddress(instruction.intData());
					// prevPc must be set before pc changes, since the target label's do records
					// prevPc as the place its undo returns to.
					emachine.setPrevPc(emachine.getPc());
					emachine.setPc(newPc);
					// Ensure we do not advance after a jump.
					emachineFlags.setFlag(3);
				} else {
					// Undo the step: nothing to do.
				}
				break;
			// Conditional jump: the condition is consumed whether or not the jump happens, and
			// mode 0 keeps it so undo can push it back.
			case 22: // jump if true
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue b = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0)
						saveStack.push(b);
					// When the condition is false, pc is left alone and flag 3 stays clear, so the
					// caller advances to the next instruction.
					if (b.boolDataValue()) {
						int newPc = labels.getLabelAddress(instruction.intData());
						emachine.setPrevPc(emachine.getPc());
						emachine.setPc(newPc);
						// Ensure we do not advance after a jump.
						emachineFlags.setFlag(3);
					}
				} else {
					// Undo the step.
					if (instruction.mode() == 0) {
						// Restores the exact condition that was consumed; without a saved copy,
						// the constant pushed is true, the value that makes this opcode jump.
						EmachineDataValue b = (EmachineDataValue)saveStack.pop();
						evalStack.push(b);
					} else
						evalStack.push(new EmachineDataValue(true));
				}
				break;
			// Mirror of opcode 22: jumps when the popped condition is false, and in mode 1 undo
			// pushes false, the value that makes it jump.
			case 23: // jump if false
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue b = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0)
						saveStack.push(b);
					if (!b.boolDataValue()) {
						int newPc = labels.getLabelAddress(instruction.intData());
						emachine.setPrevPc(emachine.getPc());
						emachine.setPc(newPc);
						// Ensure we do not advance after a jump.
						emachineFlags.setFlag(3);
					}
				} else {
					// Undo the step.
					if (instruction.mode() == 0) {
						EmachineDataValue b = (EmachineDataValue)saveStack.pop();
						evalStack.push(b);
					} else
						evalStack.push(new EmachineDataValue(false));
				}
				break;
			// Equality for all five types; enums compare as ints, and the result is a boolean
			// value.
			case 24: // stack == stack
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						saveStack.push(n2);
						saveStack.push(n1);
					}
					// For floats, Java == is false whenever either side is NaN, and 0.0f == -0.0f
					// is true.
					switch (instruction.type()) {
					case 0:
						evalStack.push(new EmachineDataValue(
						    n1.boolDataValue() == n2.boolDataValue()));
						break;
					case 1:
						evalStack.push(new EmachineDataValue(
						    n1.intDataValue() == n2.intDataValue()));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(
						    n1.floatDataValue() == n2.floatDataValue()));
						break;
					case 3:
						evalStack.push(new EmachineDataValue(
						    n1.intDataValue() == n2.intDataValue()));
						break;
					case 4:
						evalStack.push(new EmachineDataValue(
						    n1.charDataValue() == n2.charDataValue()));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue b = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = b;
					EmachineDataValue n2 = n1;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;
			case 25: // stack != stack
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						saveStack.push(n2);
						saveStack.push(n1);
					}
					switch (instruction.type()) {
					case 0:
						evalStack.push(new EmachineDataValue(
						    n1.boolDataValue() != n2.boolDataValue()));
						break;
					case 1:
						evalStack.push(new EmachineDataValue(
						    n1.intDataValue() != n2.intDataValue()));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(
						    n1.floatDataValue() != n2.floatDataValue()));
						break;
					case 3:
						evalStack.push(new EmachineDataValue(
						    n1.intDataValue() != n2.intDataValue()));
						break;
					case 4:
						evalStack.push(new EmachineDataValue(
						    n1.charDataValue() != n2.charDataValue()));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue b = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = b;
					EmachineDataValue n2 = n1;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;

			// Ordered comparisons treat false as less than true.
			case 26: // stack < stack
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						saveStack.push(n2);
						saveStack.push(n1);
					}
					EmachineDataValue b;
					switch (instruction.type()) {
					case 0:
						// Only false < true holds, so n1 false with n2 true is the single true
						// case.
						if (!n1.boolDataValue() && n2.boolDataValue())
							b = new EmachineDataValue(true);
						else
							b = new EmachineDataValue(false);
						evalStack.push(b);
						break;
					case 1:
						evalStack.push(new EmachineDataValue(
						    n1.intDataValue() < n2.intDataValue()));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(
						    n1.floatDataValue() < n2.floatDataValue()));
						break;
					case 3:
						evalStack.push(new EmachineDataValue(
						    n1.intDataValue() < n2.intDataValue()));
						break;
					case 4:
						evalStack.push(new EmachineDataValue(
						    n1.charDataValue() < n2.charDataValue()));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue b = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = b;
					EmachineDataValue n2 = n1;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;
			case 27: // stack <= stack
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						saveStack.push(n2);
						saveStack.push(n1);
					}
					EmachineDataValue b;
					switch (instruction.type()) {
					case 0:
						// The only false case is n1 true with n2 false, that is true <= false.
						if (!n1.boolDataValue() || n2.boolDataValue())
							b = new EmachineDataValue(true);
						else
							b = new EmachineDataValue(false);
						evalStack.push(b);
						break;
					case 1:
						evalStack
						    .push(new EmachineDataValue(
						    n1.intDataValue() <= n2.intDataValue()));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(
						    n1.floatDataValue() <= n2.floatDataValue()));
						break;
					case 3:
						evalStack.push(new EmachineDataValue(
						    n1.intDataValue() <= n2.intDataValue()));
						break;
					case 4:
						evalStack.push(new EmachineDataValue(
						    n1.charDataValue() <= n2.charDataValue()));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue b = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = b;
					EmachineDataValue n2 = n1;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;
			case 28: // stack > stack
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						saveStack.push(n2);
						saveStack.push(n1);
					}
					EmachineDataValue b;
					switch (instruction.type()) {
					case 0:
						// True only for true > false.
						if (n1.boolDataValue() && !n2.boolDataValue())
							b = new EmachineDataValue(true);
						else
							b = new EmachineDataValue(false);
						evalStack.push(b);
						break;
					case 1:
						evalStack
						    .push(new EmachineDataValue(
						    n1.intDataValue() > n2.intDataValue()));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(
						    n1.floatDataValue() > n2.floatDataValue()));
						break;
					case 3:
						evalStack.push(new EmachineDataValue(
						    n1.intDataValue() > n2.intDataValue()));
						break;
					case 4:
						evalStack.push(new EmachineDataValue(
						    n1.charDataValue() > n2.charDataValue()));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue b = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = b;
					EmachineDataValue n2 = n1;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;
			case 29: // stack >= stack
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue n2 = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						saveStack.push(n2);
						saveStack.push(n1);
					}
					EmachineDataValue b;
					switch (instruction.type()) {
					case 0:
						// False only for false >= true.
						if (n1.boolDataValue() || !n2.boolDataValue())
							b = new EmachineDataValue(true);
						else
							b = new EmachineDataValue(false);
						evalStack.push(b);
						break;
					case 1:
						evalStack
						    .push(new EmachineDataValue(
						    n1.intDataValue() >= n2.intDataValue()));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(
						    n1.floatDataValue() >= n2.floatDataValue()));
						break;
					case 3:
						evalStack.push(new EmachineDataValue(
						    n1.intDataValue() >= n2.intDataValue()));
						break;
					case 4:
						evalStack.push(new EmachineDataValue(
						    n1.charDataValue() >= n2.charDataValue()));
						break;
					}
				} else {
					// Undo the step.
					EmachineDataValue b = (EmachineDataValue)evalStack.pop();
					EmachineDataValue n1 = b;
					EmachineDataValue n2 = n1;
					if (instruction.mode() == 0) {
						n1 = (EmachineDataValue)saveStack.pop();
						n2 = (EmachineDataValue)saveStack.pop();
					}
					evalStack.push(n1);
					evalStack.push(n2);
				}
				break;
			// Return: do pops the address pushed by opcode 30 and jumps there with flag 3 set;
			// undo puts an address back on callStack so the return can be done again.
			case 31: // return
				// Undo pushes the current prevPc onto callStack as the address the next do of this
				// return will pop.
				if (!emachineFlags.getFlag(2)) {
					// Undo the step.
					// Save "new" program counter value
					int newPc = emachine.getPrevPc();
					callStack.push(new Integer(newPc));
				} else {
					// Do the step.
					// Save current pc to old pc.
					emachine.setPrevPc(emachine.getPc());
					// Return to the address saved by the call.
					emachine.setPc(((Integer)callStack.pop()).intValue());
					// Ensure we do not advance after a jump.
					emachineFlags.setFlag(3);
				}
				break;
			// Call pushes the return address and jumps to the label; a matching return pops it.
			// Example: a call at pc 12 pushes 13 and sets pc to the label's address. Undo only
			// drops the return address, and pc is rewound by undoing the label at the function's
			// start.
			case 30: // call
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					// Save "current" program counter value.
					int oldPc = emachine.getPc();
					// prevPc is set to the call's own pc so the label at the function's start
					// records it, and undoing that label brings control back to the call.
					emachine.setPrevPc(oldPc);
					// Return address is the instruction after the call.
					callStack.push(new Integer(oldPc + 1));
					// Change label address
					int newPc = labels.getLabelAddress(instruction.intData());
					emachine.setPc(newPc);
					// Ensure we do not advance after call since we reached top of
					// function.
					emachineFlags.setFlag(3);
				} else {
					// Undo the step.
					// Drop the return address.
					callStack.pop();
				}
				break;

			// Unary math opcodes 46 to 51 share one pattern: pop the argument, save it in mode 0,
			// and push a float result computed in double and narrowed to float. Int arguments are
			// widened first; booleans, enums and chars are rejected.
			case 47: // cos
				if (emachineFlags.getFlag(2)) {
					EmachineDataValue input = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(input);
					}
					// Do the step.
					switch (instruction.type()) {
					case 0:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_COS): Invalid data type");
					// Angles are in radians; cos(0) gives 1.0f.
					case 1:
						evalStack
						    .push(new EmachineDataValue(
						    (float)Math.cos(input.intDataValue())));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(
						    (float)Math.cos(input.floatDataValue())));
						break;
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_COS): Invalid data type");
					case 4:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_COS): Invalid data type");
					}
				} else {
					// In mode 1 nothing was saved, so undo leaves the result on the eval stack.
					if (instruction.mode() == 0) {
						// Undo the step.
						evalStack.pop();
						EmachineDataValue n1 = (EmachineDataValue)saveStack.pop();
						// Push the input value back onto the stack.
						evalStack.push(n1);
					}
				}
				break;

			case 48: // exp
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue input = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(input);
					}
					switch (instruction.type()) {
					case 0:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_EXP): Invalid data type");
					// Narrowing to float overflows to Infinity for large inputs: exp(100) is about
					// 2.7e43, above the float maximum of about 3.4e38.
					case 1:
						evalStack
						    .push(new EmachineDataValue(
						    (float)Math.exp(input.intDataValue())));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(
						    (float)Math.exp(input.floatDataValue())));
						break;
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_EXP): Invalid data type");
					case 4:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_EXP): Invalid data type");
					}
				} else {
					if (instruction.mode() == 0) {
						// Undo the step.
						evalStack.pop();
						EmachineDataValue n1 = (EmachineDataValue)saveStack.pop();
						// Push the input value back onto the stack.
						evalStack.push(n1);
					}
				}
				break;
			// Math.atan returns a value between -pi/2 and pi/2, so atan(1) gives about 0.785f.
			case 46: // atan
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue input = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(input);
					}
					switch (instruction.type()) {
					case 0:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_ATAN): Invalid data type");
					case 1:
						evalStack
						    .push(new EmachineDataValue(
						    (float)Math.atan(input.intDataValue())));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(
						    (float)Math.atan(input.floatDataValue())));
						break;
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_ATAN): Invalid data type");
					case 4:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_ATAN): Invalid data type");
					}
				} else {
					if (instruction.mode() == 0) {
						// Undo the step.
						evalStack.pop();
						EmachineDataValue n1 = (EmachineDataValue)saveStack.pop();
						// Push the input value back onto the stack.
						evalStack.push(n1);
					}
				}
				break;
			// sin takes radians; sin(0) gives 0.0f.
			case 50: // sin
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue input = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(input);
					}
					switch (instruction.type()) {
					case 0:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_SIN): Invalid data type");
					case 1:
						evalStack
						    .push(new EmachineDataValue(
						    (float)Math.sin(input.intDataValue())));
						break;
					case 2:
						evalStack.push(new EmachineDataValue(
						    (float)Math.sin(input.floatDataValue())));
						break;
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_SIN): Invalid data type");
					case 4:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_SIN): Invalid data type");
					}
				} else {
					if (instruction.mode() == 0) {
						// Undo the step.
						evalStack.pop();
						EmachineDataValue e = (EmachineDataValue)saveStack.pop();
						// Push the input value back onto the stack.
						evalStack.push(e);
					}
				}
				break;
			case 49: // ln
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue input = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(input);
					}
					switch (instruction.type()) {
					case 0:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_LN): Invalid data type");
					case 1:
						// Math.log would return -Infinity for 0 and NaN for negatives, so both are
						// rejected before the call; ln(1) gives 0.0f.
						if (input.intDataValue() <= 0)
							throw new InternalEmachineException("ExecuteInstruction." + // -
							    "executeInstruction (EM_LN): " +
							    "Taking the log of a non-positive value");
						evalStack
						    .push(new EmachineDataValue(
						    (float)Math.log(input.intDataValue())));
						break;
					case 2:
						if (input.floatDataValue() <= 0)
							throw new InternalEmachineException("ExecuteInstruction." + // -
							    "executeInstruction (EM_LN): " +
							    "Taking the log of a non-positive value");
						evalStack.push(new EmachineDataValue(
						    (float)Math.log(input.floatDataValue())));
						break;
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_LN): Invalid data type");
					case 4:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_LN): Invalid data type");
					}
				} else {
					if (instruction.mode() == 0) {
						// Undo the step.
						evalStack.pop();
						EmachineDataValue e = (EmachineDataValue)saveStack.pop();
						// Push the input value back onto the stack.
						evalStack.push(e);
					}
				}
				break;
			case 51: // sqrt
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue input = (EmachineDataValue)evalStack.pop();
					if (instruction.mode() == 0) {
						// automatic push.
						saveStack.push(input);
					}
					switch (instruction.type()) {
					case 0:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_SQRT): Invalid data type");
					case 1:
						// Math.sqrt returns NaN for negatives, so they are rejected; sqrt(16)
						// gives 4.0f.
						if (input.intDataValue() < 0)
							throw new InternalEmachineException("ExecuteInstruction." + // -
							    "executeInstruction (EM_SQRT): "
							    + "Taking the square root of a negative value");
						evalStack.push(new EmachineDataValue(
						    (float)Math.sqrt(input.intDataValue())));
						break;
					case 2:
						// -0.0f does not compare less than 0, so it passes, and Math.sqrt returns
						// -0.0.
						if (input.floatDataValue() < 0)
							throw new InternalEmachineException("ExecuteInstruction." + // -
							    "executeInstruction (EM_LN): "
							    + "Taking the square of a negative value");
						evalStack.push(new EmachineDataValue(
						    (float)Math.sqrt(input.floatDataValue())));
						break;
					case 3:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_SQRT): Invalid data type");
					case 4:
						throw new InternalEmachineException("ExecuteInstruction." + // -
						    "executeInstruction (EM_SQRT): Invalid data type");
					}
				} else {
					if (instruction.mode() == 0) {
						// Undo the step.
						evalStack.pop();
						EmachineDataValue e = (EmachineDataValue)saveStack.pop();
						// Push the input value back onto the stack.
						evalStack.push(e);
					}
				}
				break;
			// Changes no state, so do and undo are identical.
			case 38: // No operation.
				break;
			// Allocates immValue cells and pushes the address; undo pops that address and frees
			// the same count, so the address must be back on top when undoing. The first argument
			// is -1 here, whereas mode 0 undo of opcodes 33 and 35 passes an address saved by the
			// do.
			case 32: // Dynamic memory allocation
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					int j = dataMemory.allocData(-1, immValue.intDataValue());
					evalStack.push(new EmachineDataValue(j));
				} else {
					// Undo the step.
					int r = ((EmachineDataValue)evalStack.pop()).intDataValue();
					dataMemory.unallocData(r, immValue.intDataValue());
				}
				break;
			// Frees immValue cells starting at the popped address.
			case 33: // Dynamic memory deallocation
				{
					int noOfVars = immValue.intDataValue();
					if (emachineFlags.getFlag(2)) {
						EmachineDataValue addr = (EmachineDataValue)evalStack.pop();
						// Mode 0 saves the cells in ascending order and then the address, so the
						// address ends on top of saveStack. Example: 3 cells at 100 push cells
						// 100, 101, 102, then 100.
						if (instruction.mode() == 0) {
							// automatic push.
							for (int i = 0; i < noOfVars; i++) {
								// Cells are read before unallocData runs, so their contents are
								// saved while the block is still allocated.
								EmachineDataValue t =
								    dataMemory.readData(addr.intDataValue() + i);
								saveStack.push(t);
							}
							saveStack.push(addr);
						}

						dataMemory.unallocData(addr.intDataValue(),
						    immValue.intDataValue());
					} else {
						// Undo the step.
						int addr;
						if (instruction.mode() == 0) {
							// The address comes off first because the do saved it last; allocData
							// then receives it together with the cell count.
							EmachineDataValue savedAddr = (EmachineDataValue)saveStack.pop();
							addr = dataMemory.allocData(savedAddr.intDataValue(),
							    immValue.intDataValue());
							// Restore values from stored
							for (int i = (noOfVars - 1); i >= 0; --i) {
								// Cells come off in reverse: with 3 cells the loop writes addr +
								// 2, then addr + 1, then addr, matching the order in which they
								// were pushed.
								EmachineDataValue v = (EmachineDataValue)saveStack.pop();
								dataMemory.writeData(v, addr + i, false);
							}
						} else
							addr = dataMemory.allocData(-1, immValue.intDataValue());
						// In mode 1 allocData gets -1 and no cell is written; in both modes the
						// resulting address is pushed back as the operand the do consumed.
						evalStack.push(new EmachineDataValue(addr));
					}
				}
				break;
			// Allocates a block sized by the variable table for variable intData and binds the
			// variable to its address. Undo pops the binding and frees the same size, which relies
			// on getVarSize returning the same size at both times.
			case 34: // Variable allocation
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					int k = dataMemory.allocData(-1,
					    variables.getVarSize(instruction.intData()));
					variables.pushVariable(instruction.intData(), k);
				} else {
					// Undo the step.
					dataMemory.unallocData(variables.popVariable(instruction.intData()),
					    variables.getVarSize(instruction.intData()));
				}
				break;
			case 35: // Variable deallocation
				//
				// Mode 0 saves the variable's data and address for undo.
				if (emachineFlags.getFlag(2)) {
					// Address and size are read before unallocData and popVariable change
					// anything, so the saved contents and the freed range match the live binding.
					int reg = instruction.intData();
					int k = variables.getVarAddress(reg);
					int v = variables.getVarSize(reg);
					if (instruction.mode() == 0) {
						// Mode 0 saves the cells, then, after the binding is popped, its address
						// on top, in the same layout as opcode 33.
						for (int i = 0; i < v; i++) {
							saveStack.push(dataMemory.readData(k + i));
						}
					}
					dataMemory.unallocData(k, v);
					int t = variables.popVariable(reg);
					if (instruction.mode() == 0)
						saveStack.push(new EmachineDataValue(t));
				} else { // Undo
					int reg = instruction.intData();
					// p stays -1 in mode 1, so allocData gets -1 as in the plain allocations; mode
					// 0 passes the address saved by the do.
					int p = -1;
					int v = variables.getVarSize(reg);
					if (instruction.mode() == 0) {
						p = ((EmachineDataValue)saveStack.pop()).intDataValue();
					}
					int k = dataMemory.allocData(p, v);
					// The binding is pushed back before the cell values are restored, and the
					// values go to k, the address allocData returned.
					variables.pushVariable(reg, k);
					if (instruction.mode() == 0) {
						// Restored automatic pushed items.
						for (int i = (v - 1); i >= 0; --i) {
							// Popped in reverse, so the last cell saved is written first, into k +
							// v - 1.
							EmachineDataValue saveBuffer = (EmachineDataValue)saveStack.pop();
							dataMemory.writeData(saveBuffer, k + i, false);
						}
					}
				}
				break;
			// Binds variable intData to an address popped from evalStack; unlike opcode 34 it
			// allocates nothing. Undo pops the binding and returns its address to evalStack.
			case 36:
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue addr = (EmachineDataValue)evalStack.pop();
					variables.pushVariable(instruction.intData(), addr
					    .intDataValue());
				} else {
					// Undo the step.
					// Put the address back on the stack.
					int r = variables.popVariable(instruction.intData());
					evalStack.push(new EmachineDataValue(r));
				}
				break;
			// Removes the top binding of variable intData without freeing memory; the address is
			// saved in every mode, so undo can always rebind it.
			case 37:
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					int r = variables.popVariable(instruction.intData());
					// Keep the popped address for undo.
					saveStack.push(new EmachineDataValue(r));
				} else {
					// Undo the step.
					EmachineDataValue addr = (EmachineDataValue)saveStack.pop();
					variables.pushVariable(instruction.intData(), addr
					    .intDataValue());
				}
				break;
			// Pushes immValue onto dynamStack, where getDynamAddr can read it; undo pops it again.
			case 39:
				if (emachineFlags.getFlag(2)) {
					// Push address onto dynamic stack.
					dynamStack.push(immValue);
				} else {
					// Pop address from dynamic stack.
					dynamStack.pop();
				}
				break;
			// Moves the top of dynamStack to saveDynamStack rather than dropping it, so undo can
			// move the same entry back.
			case 40:
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue x = (EmachineDataValue)dynamStack.pop();
					saveDynamStack.push(x);
				} else {
					// Undo the step.
					EmachineDataValue y = (EmachineDataValue)saveDynamStack.pop();
					dynamStack.push(y);
				}
				break;
			// Pops the mode value, looks up the file name in the string table by intData, and
			// pushes the handle returned by openFile.
			case 41: // open file
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue modeData =
					    (EmachineDataValue)evalStack.pop();
					String fileName = strings.stringAt(instruction.intData());
					EmachineDataValue fnData =
					    new EmachineDataValue(animatorIO.openFile(fileName,
					        modeData.intDataValue()));
					evalStack.push(fnData);
				} else { // Undo the step.
					// Undo takes the handle from the top of evalStack, so the handle the do pushed
					// must still be there.
					EmachineDataValue fnData = (EmachineDataValue)evalStack.pop();
					animatorIO.unOpenFile(fnData.intDataValue());
					evalStack.push(fnData);
				}
				break;
			// Pushes the value read from the file whose handle is in immValue.
			case 42: // read file
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					// immValue is the file handle.
					EmachineDataValue value =
					    new EmachineDataValue(animatorIO.readFile(immValue
					        .intDataValue()));
					evalStack.push(value);
				} else { // Undo the step.
					// immValue is the file handle.
					animatorIO.unReadFile(immValue.intDataValue());
					// Undo calls unReadFile for the same handle and then drops the value the do
					// pushed.
					evalStack.pop();
				}
				break;
			// Pops a value and writes its char to the file whose handle is in immValue.
			case 43: // write file
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					// immValue is the file handle.
					EmachineDataValue dv = (EmachineDataValue)evalStack.pop();
					animatorIO.writeFile(immValue.intDataValue(), dv
					    .charDataValue());
				} else { // Undo the step.
					animatorIO.unWriteFile(immValue.intDataValue());
					// The written char is not saved, so undo pushes a space only to restore the
					// eval stack depth the do reduced by one.
					EmachineDataValue value = new EmachineDataValue(' ');
					evalStack.push(value);
				}
				break;
			// Both branches are empty, so opcode 44 changes nothing in either direction.
			case 44:
				if (emachineFlags.getFlag(2)) {
					// Do the step.
				} else {
					// Undo the step.
				}
				break;
			// Pushes the current ar as an int operand; undo pops it.
			case 45:
				if (emachineFlags.getFlag(2)) {
					// Do the step.
					EmachineDataValue d = new EmachineDataValue(emachineAddress.getAr());
					evalStack.push(d);
				} else {
					// Undo the step.
					evalStack.pop();
				}
				break;
			// Expects the string id below the length on evalStack; the length must not exceed the
			// string's length, or charAt throws StringIndexOutOfBoundsException, which is not
			// converted below.
			case 52: // string characters
				if (emachineFlags.getFlag(2)) {
					EmachineDataValue length = (EmachineDataValue)evalStack.pop();
					EmachineDataValue sId = (EmachineDataValue)evalStack.pop();
					// Pushing from index length - 1 down to 0 leaves the first character on top:
					// for "abc" with length 3 the pushes are 'c', 'b', 'a'.
					String s = strings.stringAt(sId.intDataValue());
					// Push characters onto the eval stack in reverse.
					for (int i = length.intDataValue() - 1; i >= 0; --i) {
						// Get the character and push it.
						evalStack.push(new EmachineDataValue(s.charAt(i)));
					}
					// Id and length are saved in every mode, so undo can always remove the
					// characters and rebuild both operands.
					saveStack.push(sId);
					saveStack.push(length);
				} else {
					// Length comes off first because it was saved last.
					EmachineDataValue length = (EmachineDataValue)saveStack.pop();
					EmachineDataValue sId = (EmachineDataValue)saveStack.pop();
					// Pop the characters from the eval stack.
					for (int i = 0; i < length.intDataValue(); ++i) {
						evalStack.pop();
					}
					// Restore the string id and length in their original order.
					evalStack.push(sId);
					evalStack.push(length);
				}
				break;
			// Opcodes that do nothing, such as 38 and 44, still need a case above, or they throw.
			default:
				// Any opcode outside 0 to 52 reaches here, since every value in that range has a
				// case above.
				throw new InternalEmachineException(
				    "ExecuteInstruction.executeInstruction Invalid opcode");
			}
		} catch (InternalEmachineException e) {
			throw e;
		} catch (EmptyStackException e) { // fell off the end of a stack.
			// Stack.pop raises EmptyStackException on an empty stack, so a pop on any of the five
			// stacks inside the switch surfaces here as an InternalEmachineException.
			throw new InternalEmachineException(
			    "ExecuteInstruction.executeInstruction: Stack underflow");
		}
	}
}

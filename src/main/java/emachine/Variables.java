/*
 * Keeps one VariableRegisterTable per variable register, read from the object file's variable
 * section, and lets the machine push an address when a register is activated and pop it when that
 * activation ends. Each accessor goes through register(), which turns an out-of-range register
 * number into an InternalEmachineException. loadVariableRegisters must run before any other
 * method, because they all index the array it sets.
 */
package emachine;

import java.io.IOException;

import objfile.InvalidFileException;
import objfile.Objfile;
import objfile.PrintFormattedText;
import objfile.VariableSection;

/**
 * The variable registers. Each register keeps a stack of addresses, one per activation.
 */
class Variables implements EmachineConstants {
   private VariableRegisterTable[] registers;

   void loadVariableRegisters(Objfile objFile, int size) throws InvalidFileException, IOException {
      // The returned array replaces any earlier one, so activations pushed before a reload are
      // dropped with it.
      registers = new VariableSection().readVariables(objFile, size);
   }

   void printVariableRegisters(int size) {
      System.out.println("[VARIABLESECTION] " + size);
      // size must not exceed the number of registers loaded, or registers[i] goes past the array.
      for (int i = 0; i < size; i++) {
         PrintFormattedText.printInt(i, 6);
         PrintFormattedText.printString(":", 1);
         PrintFormattedText.printInt(registers[i].size, 6);
         System.out.println();
      }
   }

   int getVarSize(int reg) throws InternalEmachineException {
      return register(reg).size;
   }

   void pushVariable(int reg, int address) throws InternalEmachineException {
      register(reg).addresses.push(new Integer(address));
   }

   int popVariable(int reg) throws InternalEmachineException {
      VariableRegisterTable r = register(reg);
      // Throws instead of returning a sentinel, so a pop without a matching push is reported at
      // once.
      if (r.addresses.empty())
         throw new InternalEmachineException("Variables.popVariable: No activation of register " + reg);
      return ((Integer)r.addresses.pop()).intValue();
   }

   /** @return The newest activation's address, -1 if none. */
   int getVarAddress(int reg) throws InternalEmachineException {
      return getVarAddress(reg, 1);
   }

   /** @return The inhibition-th address from the newest (1 is the newest), -1 if there are fewer. */
   int getVarAddress(int reg, int inhibition) throws InternalEmachineException {
      VariableRegisterTable r = register(reg);
      // Example: with addresses [100, 200, 300], 300 the newest, inhibition 2 gives i = 3 - 2 = 1
      // and so 200; inhibition 4 gives i = -1 and so -1.
      int i = r.addresses.size() - inhibition;
      // An inhibition below 1 would make i equal to or greater than the stack size, so it is
      // refused here before elementAt could throw.
      if (inhibition < 1 || i < 0)
         return -1;
      return ((Integer)r.addresses.elementAt(i)).intValue();
   }

   private VariableRegisterTable register(int reg) throws InternalEmachineException {
      if (reg < 0 || reg >= registers.length)
         throw new InternalEmachineException("Variables: Invalid variable register " + reg);
      return registers[reg];
   }
}

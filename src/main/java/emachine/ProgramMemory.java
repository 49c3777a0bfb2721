/*
 * Holds the code section's instructions in an array indexed by program counter.
 * loadInstructionTable must run before getInstruction, which fails for a pc outside the array.
 */
package emachine;

import java.io.IOException;

import objfile.CodeSection;
import objfile.InvalidFileException;
import objfile.Objfile;

/**
 * The instruction table read from the code section.
 */
class ProgramMemory implements EmachineConstants {
   private EmachineInstruction[] code;

   void loadInstructionTable(Objfile objFile, int size) throws InvalidFileException, IOException {
      code = new CodeSection().readCode(objFile, size);
   }

   void printInstructionTable(int size) throws InvalidFileException {
      System.out.println("[CODESECTION] " + size);
      new CodeSection().printInstructions(size, code);
   }

   EmachineInstruction getInstruction(int pc) {
      return code[pc];
   }
}

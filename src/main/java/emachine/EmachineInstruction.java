/*
 * Holds one instruction as plain get/set pairs. Any data setter replaces the single datum, and the
 * typed getters convert it when read, so data(2.7f) followed by intData() gives 2, as a cast does.
 */
package emachine;

/**
 * One instruction of the code section: its opcode, critical flag (mode), data type, addressing
 * mode and datum.
 */
public class EmachineInstruction {
   private int opcode, mode, type, addrMode;
   /**
    * Starts as 0 so data() and the typed getters work before any data setter runs.
    */
   private EmachineDataValue datum = new EmachineDataValue(0);

   public int opcode() { return opcode; }
   public void opcode(int opcode) { this.opcode = opcode; }

   public int mode() { return mode; }
   public void mode(int mode) { this.mode = mode; }

   public int type() { return type; }
   public void type(int type) { this.type = type; }

   public int addrMode() { return addrMode; }
   public void addrMode(int addrMode) { this.addrMode = addrMode; }

   public void data(int data) { datum = new EmachineDataValue(data); }
   public void data(float data) { datum = new EmachineDataValue(data); }
   public void data(boolean data) { datum = new EmachineDataValue(data); }
   public void data(char data) { datum = new EmachineDataValue(data); }
   public EmachineDataValue data() { return datum; }

   public int intData() { return datum.intDataValue(); }
   public float floatData() { return datum.floatDataValue(); }
   public boolean boolData() { return datum.boolDataValue(); }
   public char charData() { return datum.charDataValue(); }
}

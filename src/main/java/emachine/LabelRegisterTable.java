package emachine;

import java.util.Stack;

/**
 * One label: the address of its label instruction, and the program counters it was reached from.
 */
public class LabelRegisterTable {
   int address;
   Stack reachedFrom = new Stack();

   public LabelRegisterTable(int address) {
      this.address = address;
   }
}

package emachine;

import java.util.Stack;

/**
 * One variable register: its size in words, and the address of each activation, newest on top.
 */
public class VariableRegisterTable {
   int size;
   Stack addresses = new Stack();

   public VariableRegisterTable(int size) {
      this.size = size;
   }
}

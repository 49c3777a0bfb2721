package emachine;

/**
 * Tells decodeAddr how an opcode's operand is fetched.
 */
class OpcodeInfo implements EmachineConstants {
   /**
    * @return 0 the operand is a value (immediate or read from memory), 1 the operand must be an
    * address, 2 no operand is fetched.
    */
   static int opcodeArgType(int opcode) {
      switch (opcode) {
         case 0:  // push
         case 5:  // loadir
         case 6:  // loadar
         case 16: // shl
         case 17: // shr
         case 32: // alloc
         case 33: // unalloc
         case 42: // read
         case 43: // write
         case 44: // close
            return 0;
         case 1:  // pusha
         case 2:  // pop
            return 1;
         default:
            return 2;
      }
   }
}

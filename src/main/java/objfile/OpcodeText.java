/*
 * Maps each opcode name used in the code section to its numeric value and back, using one static
 * table of value and name pairs that both lookups scan in a line. The table holds each value from
 * 0 to 52 once, but not in numeric order, so neither lookup may index the table by value.
 */
package objfile;

import emachine.EmachineConstants;

class OpcodeText implements EmachineConstants {
   private int opValue;
   private String opText;

   OpcodeText(int opValue, String opText) {
      this.opValue = opValue;
      this.opText = opText;
   }

   /**
    * Counts the table entries, not the highest value. With 53 entries holding the values 0 to 52
    * the two numbers agree, but only while the values stay unbroken from 0.
    */
   static int numOpcodes() {
      return opcodeArray.length;
   }

   /*  Translates opcode name in object file to the internal numeric opcode value
   */
   static int opcodeValue(String opcodeName)
      throws InvalidFileException {
      // Names must match exactly, case included, and the first matching entry wins. A null name
      // throws NullPointerException at its first compareTo.
      for (int i = 0; i < opcodeArray.length; i++) {
         if (opcodeName.compareTo(opcodeArray[i].opText) == 0)
            return opcodeArray[i].opValue;
      }
      // An unknown name such as "jmp" is reported as a file error instead of returning a marker
      // value.
      throw new InvalidFileException(
         "Invalid opcode " + opcodeName + " in CODESECTION");
   }

   /*  Returns text opcode name given the internal numeric opcode value.
   */
   static String opcodeText(int opValue)
   throws InvalidFileException {
      // Scans in table order, so for the value 42 it passes the entries for 44 and 45 before it
      // finds "read".
      for (int i = 0; i < opcodeArray.length; i++) {
         if (opValue == opcodeArray[i].opValue) {
            return opcodeArray[i].opText;
         }
      }
      throw new InvalidFileException(
	"Invalid opcode value" + opValue + " in CODESECTION");
   }

 // Numeric value and object file name of each opcode
   private static OpcodeText[] opcodeArray = {
	 new OpcodeText(0, "push"),
	 new OpcodeText(1, "pusha"),
	 new OpcodeText(2, "pop"),
	 new OpcodeText(3, "popir"),
  	 new OpcodeText(4, "popar"),
	 new OpcodeText(5, "loadir"),
 	 new OpcodeText(6, "loadar"),
	 new OpcodeText(7, "add"),
	 new OpcodeText(8, "sub"),
	 new OpcodeText(9, "mult"),
	 new OpcodeText(10, "div"),
	 new OpcodeText(11, "neg"),
	 new OpcodeText(12, "and"),
	 new OpcodeText(13, "or"),
	 new OpcodeText(14, "xor"),
	 new OpcodeText(15, "not"),
  	 new OpcodeText(16, "shl"),
  	 new OpcodeText(17, "shr"),
	 new OpcodeText(18, "mod"),
	 new OpcodeText(19, "cast"),
	 new OpcodeText(20, "label"),
	 new OpcodeText(21, "br"),
 	 new OpcodeText(22, "brt"),
	 new OpcodeText(23, "brf"),
	 new OpcodeText(24, "eql"),
	 new OpcodeText(25, "neql"),
	 new OpcodeText(26, "less"),
	 new OpcodeText(27, "leql"),
	 new OpcodeText(28, "gtr"),
	 new OpcodeText(29, "geql"),
	 new OpcodeText(30, "call"),
 	 new OpcodeText(31, "return"),
	 new OpcodeText(32, "alloc"),
 	 new OpcodeText(33, "unalloc"),
 	 new OpcodeText(34, "inst"),
	 new OpcodeText(35, "uninst"),
 	 new OpcodeText(36, "link"),
	 new OpcodeText(37, "unlink"),
	 new OpcodeText(38, "nop"),
	 new OpcodeText(39, "pushd"),
 	 new OpcodeText(40, "popd"),
	 new OpcodeText(41, "open"),
	 new OpcodeText(44, "close"),
	 new OpcodeText(45, "pushar"),
	 new OpcodeText(42, "read"),
	 new OpcodeText(43, "write"),
	 new OpcodeText(50, "sin"),
 	 new OpcodeText(47, "cos"),
	 new OpcodeText(51, "sqrt"),
	 new OpcodeText(46, "atan"),
	 new OpcodeText(48, "exp"),
	 new OpcodeText(49, "ln"),
  	 new OpcodeText(52, "pushstr")
   };
}

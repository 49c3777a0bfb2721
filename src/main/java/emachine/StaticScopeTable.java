/*
 * Stores one static scope row as thirteen ints and a name in the file's column order, with a
 * getter for every field but level.
 */
package emachine;

/**
 * One entry of the static scope table: a procedure, a variable, a list head or end, or an array
 * dimension, with its name.
 */
public class StaticScopeTable {
   private int procNum, type, arrayType, varSize, varReg, offset, lowerbound, upperbound,
      indexType, nextIndex, stringIndex, child, level;
   private String name;

   public StaticScopeTable(int procNum, int type, int arrayType, int varSize, int varReg,
                           int offset, int lowerbound, int upperbound, int indexType,
                           int nextIndex, int stringIndex, int child, int level, String name) {
      this.procNum = procNum;
      this.type = type;
      this.arrayType = arrayType;
      this.varSize = varSize;
      this.varReg = varReg;
      this.offset = offset;
      this.lowerbound = lowerbound;
      this.upperbound = upperbound;
      this.indexType = indexType;
      this.nextIndex = nextIndex;
      this.stringIndex = stringIndex;
      this.child = child;
      this.level = level;
      this.name = name;
   }

   /**
    * StaticScope.getNumProcs scans procNum and reports the highest value plus one, so the numbers
    * need not be dense: rows with procNum 0 and 3 give 4.
    */
   public int procNum() { return procNum; }
   public int type() { return type; }
   public int arrayType() { return arrayType; }
   public int varSize() { return varSize; }
   public int varReg() { return varReg; }
   public int offset() { return offset; }
   public int lowerbound() { return lowerbound; }
   public int upperbound() { return upperbound; }
   public int indexType() { return indexType; }
   public int nextIndex() { return nextIndex; }
   public int stringIndex() { return stringIndex; }
   public int child() { return child; }
   public String name() { return name; }

   void print() {
      // Prints the thirteen int columns in constructor order at width 5, narrower than the packet
      // table's 6, then the name after one space, with no newline; printStaticScopeTable adds the
      // index and ends the line.
      int[] columns = {procNum, type, arrayType, varSize, varReg, offset, lowerbound,
         upperbound, indexType, nextIndex, stringIndex, child, level};
      for (int i = 0; i < columns.length; i++)
         objfile.PrintFormattedText.printInt(columns[i], 5);
      System.out.print(" " + name);
   }
}

/*
 * Holds the string section as an array that loadStrings fills and stringAt reads by index.
 */
package emachine;

import java.io.IOException;

import objfile.InvalidFileException;
import objfile.Objfile;
import objfile.PrintFormattedText;
import objfile.StringSection;

/**
 * The string table: file names, string constants and enumeration names.
 */
class Strings implements EmachineConstants {
   private String[] strings;

   void loadStrings(Objfile objFile, int size) throws InvalidFileException, IOException {
      strings = new StringSection().readStrings(objFile, size);
   }

   void printStrings(int size) {
      System.out.println("[STRINGSECTION] " + size);
      // Loops to the size passed in, not the array length, so size must not exceed the number of
      // strings loaded.
      for (int i = 0; i < size; i++) {
         PrintFormattedText.printInt(i, 6);
         PrintFormattedText.printString(": ", 2);
         System.out.println(strings[i]);
      }
   }

   String stringAt(int i) throws InternalEmachineException {
      // The range check reports a bad index as an InternalEmachineException carrying that index,
      // not as an ArrayIndexOutOfBoundsException.
      if (i < 0 || i >= strings.length)
         throw new InternalEmachineException("Strings.stringAt: Invalid string index " + i);
      return strings[i];
   }
}

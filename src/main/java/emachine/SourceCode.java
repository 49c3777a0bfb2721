/*
 * Keeps the source lines read from the source section. Unlike the other tables, printing uses the
 * array's own length. getSourceCode hands out this same array, so any change a caller makes to it
 * shows here.
 */
package emachine;

import java.io.IOException;

import objfile.InvalidFileException;
import objfile.Objfile;
import objfile.SourceSection;

/**
 * The program's source, one string a line.
 */
class SourceCode implements EmachineConstants {
   private String[] sourceCode;

   void loadSourceCode(Objfile objFile, int size) throws InvalidFileException, IOException {
      sourceCode = new SourceSection().readSource(objFile, size);
   }

   void printSourceCode() {
      System.out.println("[SOURCESECTION] " + sourceCode.length);
      for (int i = 0; i < sourceCode.length; i++) {
         objfile.PrintFormattedText.printInt(i, 6);
         System.out.println(":" + sourceCode[i]);
      }
   }

   String[] getSourceCode() {
      return sourceCode;
   }
}

package emachine;

import java.io.IOException;

import objfile.InvalidFileException;
import objfile.Objfile;
import objfile.PrintFormattedText;
import objfile.StaticScopeSection;

/**
 * The static scope table: procedures and their variables, as the variables view shows them.
 */
class StaticScope implements EmachineConstants {
   private StaticScopeTable[] statScope;

   void loadStaticScopeTable(Objfile objFile, int size) throws InvalidFileException, IOException {
      statScope = new StaticScopeSection().readStaticScope(objFile, size);
   }

   void printStaticScopeTable(int size) {
      System.out.println("[STATSCOPESECTION] " + size);
      for (int i = 0; i < size; i++) {
         PrintFormattedText.printInt(i, 6);
         PrintFormattedText.printString(":", 1);
         statScope[i].print();
         System.out.println();
      }
   }

   /** @return One more than the highest procedure number. */
   int getNumProcs() {
      int numProcs = 0;
      for (int i = 0; i < statScope.length; i++)
         if (statScope[i].procNum() >= numProcs)
            numProcs = statScope[i].procNum() + 1;
      return numProcs;
   }

   StaticScopeTable[] getStatScope() {
      return statScope;
   }
}

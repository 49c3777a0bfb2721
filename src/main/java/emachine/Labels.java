package emachine;

import java.io.IOException;

import objfile.InvalidFileException;
import objfile.LabelSection;
import objfile.Objfile;
import objfile.PrintFormattedText;

/**
 * The label registers. Each label keeps a stack of the program counters it was reached from, so
 * that reverse execution can go back the way it came.
 */
class Labels implements EmachineConstants {
   private LabelRegisterTable[] labels;

   void loadLabelRegisters(Objfile objFile, int size) throws InvalidFileException, IOException {
      labels = new LabelSection().readLabels(objFile, size);
   }

   void printLabelRegisters(int size) {
      System.out.println("[LABELSECTION] " + size);
      for (int i = 0; i < size; i++) {
         PrintFormattedText.printInt(i, 6);
         PrintFormattedText.printString(":", 1);
         PrintFormattedText.printInt(labels[i].address, 6);
         System.out.println();
      }
   }

   int getLabelAddress(int label) {
      return labels[label].address;
   }

   void pushLabel(int label, int pc) {
      labels[label].reachedFrom.push(new Integer(pc));
   }

   int popLabel(int label) {
      return ((Integer)labels[label].reachedFrom.pop()).intValue();
   }
}

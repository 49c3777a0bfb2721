/*
 * Reads the string section as whole lines, one line per entry, with no tokenizing. No count prefix
 * is skipped in either compression mode.
 */
package objfile;

import java.io.IOException;

public class StringSection {
  public String[] readStrings( Objfile codeFile, int sectionSize )
      throws InvalidFileException, IOException {

    String[] stringSection = new String[ sectionSize ];
    try {
       for (int i = 0; i < sectionSize; i++) {
        stringSection[i] = codeFile.getInputLine();
       }
    }
    catch (IOException codeFileErr) {throw codeFileErr;}
    return stringSection;
  }
}

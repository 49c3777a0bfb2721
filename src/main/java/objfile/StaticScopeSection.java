/*
 * Reads the static scope section into StaticScopeTable rows. Each row is built from thirteen
 * integers followed by the text left on that line.
 */
package objfile;

import emachine.StaticScopeTable;

import java.io.IOException;

public class StaticScopeSection  implements ObjfileConstants {
  public StaticScopeTable[] readStaticScope( Objfile codeFile, int sectionSize )
      throws InvalidFileException, IOException {
    StaticScopeTable[] sstSection = new StaticScopeTable[sectionSize];
    int s1, s2, s3, s4, s5, s6,
        s7, s8, s9, s10, s11, s12, s13;
    String s14;
    try{
      for (int i = 0; i < sectionSize; i++) {
         // Only uncompressed files put a count and ':' before each entry, and skipCountInfo
         // discards them before the thirteen integers are read.
         if ( codeFile.getCompressMode() == EMOBJ_UNCOMPRESSED )
         codeFile.skipCountInfo();
         s1 = codeFile.getIntegerToken();
         s2 = codeFile.getIntegerToken();
         s3 = codeFile.getIntegerToken();
         s4 = codeFile.getIntegerToken();
         s5 = codeFile.getIntegerToken();
         s6 = codeFile.getIntegerToken();
         s7 = codeFile.getIntegerToken();
         s8 = codeFile.getIntegerToken();
         s9 = codeFile.getIntegerToken();
         s10 = codeFile.getIntegerToken();
         s11 = codeFile.getIntegerToken();
         s12 = codeFile.getIntegerToken();
         s13 = codeFile.getIntegerToken();
         // Read straight from the BufferedReader beneath the tokenizer, so it takes whatever is
         // left of the line after the thirteenth number. It is null at the end of the file.
         s14 = codeFile.getInputLine();
         sstSection[i] = new StaticScopeTable(s1, s2, s3, s4, s5,
              s6, s7, s8, s9, s10, s11, s12, s13, s14);
      }
    }
    catch (InvalidFileException codeFileErr) { throw codeFileErr; }
    catch (IOException codeFileErr) {throw codeFileErr;}
    return sstSection;
  }
}

/*
 * Reads the variable section into VariableRegisterTable entries, each built from one integer. In
 * uncompressed files the count and ':' before each entry are dropped first.
 */
package objfile;

import emachine.VariableRegisterTable;

import java.io.IOException;

public class VariableSection implements ObjfileConstants{
  public VariableRegisterTable[] readVariables( Objfile codeFile, int sectionSize )
      throws InvalidFileException, IOException {
    VariableRegisterTable[] varSection = new VariableRegisterTable[ sectionSize ];
    int value = 0;
    try {
       for (int i = 0; i < sectionSize; i++) {
         if ( codeFile.getCompressMode() == EMOBJ_UNCOMPRESSED )
         codeFile.skipCountInfo();
         // The number is cast to int, so a fractional value such as 2.7 becomes 2.
         value = codeFile.getIntegerToken();
         varSection[i] = new VariableRegisterTable(value);
       }
    }
    catch (InvalidFileException codeFileErr) { throw codeFileErr; }
    catch (IOException codeFileErr) {throw codeFileErr; }
    return varSection;
  }
}

package objfile;

import java.io.EOFException;
import java.io.IOException;

public class SourceSection implements ObjfileConstants {
   public String[] readSource( Objfile codeFile, int sectionSize )
      throws InvalidFileException, EOFException, IOException {
      String[] sourceTable = new String[ sectionSize ];
      // In compressed mode the end of the header line after the size token is skipped, so
      // entries start on the next line.
      if ( codeFile.getCompressMode() == EMOBJ_COMPRESSED_ASCII )
       codeFile.skipEOL(); // skip the EOL after [SOURCESECTION] header
      try {
           for (int i = 0; i < sectionSize; i++) {
             if ( codeFile.getCompressMode() == EMOBJ_UNCOMPRESSED )
             codeFile.skipCountInfo();
             // Each entry is the rest of its line, taken verbatim.
             sourceTable[i] = codeFile.getInputLine();
           }
        }
        catch (InvalidFileException codeFileErr) {throw codeFileErr;}
        catch (EOFException codeFileErr) {throw codeFileErr; }
        catch (IOException codeFileErr) {throw codeFileErr; }
      return sourceTable;
   }
}

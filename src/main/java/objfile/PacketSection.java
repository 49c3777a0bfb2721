/*
 * Reads the packet section into an array of PacketTable rows, one per entry. Each row is built
 * from twelve integers taken in order from the Objfile tokenizer that the other sections also read
 * from.
 */
package objfile;

import emachine.PacketTable;

import java.io.IOException;

public class PacketSection implements ObjfileConstants {
  public PacketTable[] readPackets(Objfile codeFile, int sectionSize)
      throws InvalidFileException, IOException {

    // Sized from the count in the section header. A count of zero returns an empty array, and a
    // read error partway through throws, so no partial array is returned.
    PacketTable[] packetTable = new PacketTable[sectionSize];
    int col1, col2, col3, col4, col5, col6,
        col7, col8, col9, col10, col11, col12;
    try {
      for ( int i = 0 ; i < sectionSize; i++ ) {

        // Each uncompressed entry starts with a count and ':', which are read and dropped. For
        // example, "0 : 5 1 ..." gives col1 = 5.
        if ( codeFile.getCompressMode() == EMOBJ_UNCOMPRESSED )
        codeFile.skipCountInfo();
        col1 = codeFile.getIntegerToken ();
        col2 = codeFile.getIntegerToken ();
        col3 = codeFile.getIntegerToken ();
        col4 = codeFile.getIntegerToken ();
        col5 = codeFile.getIntegerToken ();
        col6 = codeFile.getIntegerToken ();
        col7 = codeFile.getIntegerToken ();
        col8 = codeFile.getIntegerToken ();
        col9 = codeFile.getIntegerToken ();
        col10 = codeFile.getIntegerToken ();
        col11 = codeFile.getIntegerToken ();
        col12 = codeFile.getIntegerToken ();
        packetTable[i] = new PacketTable(
                   col1, col2, col3, col4, col5, col6,
                   col7, col8, col9, col10, col11, col12);
      }
    }
    catch (InvalidFileException codeFileErr) { throw codeFileErr; }
    catch (IOException codeFileErr) { throw codeFileErr; }
    return packetTable;
  }
}

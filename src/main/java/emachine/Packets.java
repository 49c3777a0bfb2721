package emachine;

import java.io.IOException;

import objfile.InvalidFileException;
import objfile.Objfile;
import objfile.PacketSection;
import objfile.PrintFormattedText;

/**
 * The packet table: the program divided into the stretches of code that are animated as one step.
 */
class Packets implements EmachineConstants {
   private PacketTable[] packets;

   void loadPacketTable(Objfile objFile, int size) throws InvalidFileException, IOException {
      packets = new PacketSection().readPackets(objFile, size);
   }

   void printPacketTable(int size) {
      System.out.println("[PACKETSECTION] " + size);
      for (int i = 0; i < size; i++) {
         PrintFormattedText.printInt(i, 6);
         PrintFormattedText.printString(":", 1);
         packets[i].print();
         System.out.println();
      }
   }

   /** @return The packet whose address range holds pc. */
   PacketTable getCurrentPacket(int pc) throws EndOfProgramException {
      for (int i = 0; i < packets.length; i++)
         if (pc >= packets[i].startAddress() && pc <= packets[i].endAddress())
            return packets[i];
      throw new EndOfProgramException("No packet holds address " + pc);
   }

   /** @return True for the last packet of the table. */
   boolean atEnd(PacketTable packet) {
      return packet == packets[packets.length - 1];
   }
}

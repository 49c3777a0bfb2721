/*
 * Stores one packet row as twelve ints. The constructor takes them in file order, with line and
 * column paired as startLine, startCol, endLine, endCol. Packets matches the program counter
 * against startAddress and endAddress to find the current packet.
 */
package emachine;

/**
 * One entry of the packet table, its twelve columns in file order.
 */
public class PacketTable {
   /**
    * The address range includes both ends, since getCurrentPacket tests pc <= endAddress.
    */
   private int startAddress, endAddress, startLine, startCol, endLine, endCol,
      forwardDirectives, reverseDirectives, pktType, pktScope, scope, level;

   public PacketTable(int startAddress, int endAddress, int startLine, int startCol,
                      int endLine, int endCol, int forwardDirectives,
                      int reverseDirectives, int pktType, int pktScope, int scope,
                      int level) {
      this.startAddress = startAddress;
      this.endAddress = endAddress;
      this.startLine = startLine;
      this.startCol = startCol;
      this.endLine = endLine;
      this.endCol = endCol;
      this.forwardDirectives = forwardDirectives;
      this.reverseDirectives = reverseDirectives;
      this.pktType = pktType;
      this.pktScope = pktScope;
      this.scope = scope;
      this.level = level;
   }

   public int startAddress() { return startAddress; }
   public int endAddress() { return endAddress; }
   public int startLine() { return startLine; }
   public int endLine() { return endLine; }
   public int startCol() { return startCol; }
   public int endCol() { return endCol; }
   public int forwardDirectives() { return forwardDirectives; }
   public int reverseDirectives() { return reverseDirectives; }
   public int scope() { return scope; }
   public int pktType() { return pktType; }
   /**
    * level has no getter; print is its only reader here.
    */
   public int pktScope() { return pktScope; }

   void print() {
      // Prints the twelve columns in constructor order at width 6, with no newline;
      // Packets.printPacketTable adds the index and ends the line.
      int[] columns = {startAddress, endAddress, startLine, startCol, endLine, endCol,
         forwardDirectives, reverseDirectives, pktType, pktScope, scope, level};
      for (int i = 0; i < columns.length; i++)
         objfile.PrintFormattedText.printInt(columns[i], 6);
   }
}

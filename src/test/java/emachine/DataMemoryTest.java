package emachine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DataMemoryTest {
   static void fails(String message, org.junit.jupiter.api.function.Executable e) {
      assertTrue(assertThrows(InternalEmachineException.class, e).getMessage().contains(message));
   }

   @Test
   void allocationTakesFirstFitOrTheRequestedBlock() throws Exception {
      DataMemory m = new DataMemory();
      assertEquals(0, m.allocData(-1, 10));    // free: [10,12287]
      assertEquals(50, m.allocData(50, 10));   // middle: [10,49] [60,12287]
      assertEquals(10, m.allocData(10, 5));    // from the left: [15,49]
      assertEquals(45, m.allocData(45, 5));    // from the right: [15,44]
      assertEquals(60, m.allocData(-1, 31));   // first fit skips [15,44]: [91,12287]
      assertEquals(15, m.allocData(-1, 30));   // exact fit removes [15,44]
      assertEquals(91, m.allocData(-1, 1));
      fails("overlaps", () -> m.allocData(90, 5));
      fails("Invalid memory block", () -> m.allocData(12280, 10));
      fails("Unable to find", () -> m.allocData(-1, 20000));
      assertEquals(92, m.allocData(92, 12288 - 92));
      fails("overflow", () -> m.allocData(-1, 1));
   }

   @Test
   void releaseMergesNeighbouringRanges() throws Exception {
      DataMemory m = new DataMemory();
      m.allocData(0, 12288);
      m.writeData(new EmachineDataValue(7), 95, true);
      m.unallocData(100, 10);   // a new last range: [100,109]
      m.unallocData(90, 10);    // joins the next range below: [90,109]
      assertNull(m.readData(95));
      m.unallocData(110, 5);    // a new last range, merged: [90,114]
      m.unallocData(50, 10);    // a new range before it: [50,59] [90,114]
      m.unallocData(60, 10);    // extends the previous range: [50,69] [90,114]
      m.unallocData(70, 20);    // joins both: [50,114]
      assertEquals(50, m.allocData(-1, 65));
      fails("overflow", () -> m.allocData(-1, 1));
      for (int i = 0; i < 100; i++)
         m.unallocData(2 * i, 1);
      fails("overflow", () -> m.unallocData(1000, 1));
   }
}

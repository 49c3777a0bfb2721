/*
 * Runs an object file until atEnd holds and lists the variables in the current packet's scope as
 * VariableList builds them. Each row becomes one line: item type, nesting level, text and a " *"
 * mark for changed values. The tests compare that listing with the expected text.
 */
package varlist;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import emachine.Emachine;

import org.junit.jupiter.api.Test;

class VariableListTest {
   /** The rows listed on the last packet of file, one per line: type, level, text, changed. */
   static String shown(String file) throws Exception {
      Emachine em = new Emachine(null, file, null, false);
      while (!em.atEnd(em.getCurrentPacket())) {
         // Clearing the record before each packet leaves only changes from the last packet
         // executed, so only those rows get " *".
         em.clearChangeRecord();
         em.executePacket();
      }
      // The rows cover the scope of the packet the run stopped on.
      Vector rows = new VariableList(em).buildVarlist(em.scope(em.getCurrentPacket()));
      StringBuilder shown = new StringBuilder();
      for (Object o : rows) {
         VariableData row = (VariableData)o;
         shown.append(row.itemType()).append(' ').append(row.level()).append(' ')
              .append(row.text()).append(row.changed() ? " *" : "").append('\n');
      }
      return shown.toString();
   }

   @Test
   void declarationsExampleShowsEveryKindOfVariable() throws Exception {
      // Array and End Array rows share type 15, Record rows have 18 and End Record 20, and members
      // sit one level deeper than their container. Only colors carries " *", so it was the one
      // value the last packet changed.
      assertEquals("""
         8 0 declarations
         1 1 max (Constant) = 10
         2 1 pi (Constant) = 3.14
         0 1 yes (Constant) = true
         4 1 star (Constant) = *
         5 1 title (Constant) = 'Hello'
         13 1 favourite (Enumerated) = green
         3 1 none (Constant) = NIL
         0 1 flag = false
         1 1 count = 42
         2 1 ratio = 1.57
         4 1 letter = *
         13 1 shade = green
         5 1 fixed = 'Pascal'
         5 1 message = 'Hello'
         15 1 Array list
         1 2 list[1] = 1
         1 2 list[2] = 4
         1 2 list[3] = 9
         15 1 End Array
         15 1 Array tally
         1 2 tally['a'] = 3
         1 2 tally['b'] = 0
         1 2 tally['c'] = 7
         15 1 End Array
         15 1 Array mix
         2 2 mix[red] = 0.5
         2 2 mix[green] = 1.25
         2 2 mix[blue] = 2.0
         15 1 End Array
         15 1 Array grid
         1 2 grid[1,red] = 11
         1 2 grid[1,green] = 12
         1 2 grid[1,blue] = 13
         1 2 grid[2,red] = 21
         1 2 grid[2,green] = 22
         1 2 grid[2,blue] = 23
         15 1 End Array
         18 1 Record thing
         1 2 thing.id = 7
         18 2 Record thing.pos
         2 3 thing.pos.x = 1.5
         2 3 thing.pos.y = -2.5
         20 2 End Record
         4 2 thing.mark = m
         20 1 End Record
         6 1 empty is NIL
         3 1 head -> 71
         29 2 Pointer addressed data values:
         18 2 Record head^
         1 3 head^.key = 42
         4 3 head^.tag = k
         6 3 head^.next is NIL
         20 2 End Record
         30 2 End pointer addressed data values
         28 1 numbers = [1..3,5,17]
         29 1 letters = ['a'..'c','x']
         30 1 truths = [FALSE,TRUE]
         31 1 colors = [red,blue] *
         """, shown("examples/declarations.cod"));
   }

   /**
    * p^ and q^ are listed one level below the top-level rows, and q^ is marked as changed by the
    * last packet.
    */
   @Test
   void setAndStringReachedThroughPointersAreRead() throws Exception {
      String shown = shown("src/test/resources/pointers.cod");
      assertTrue(shown.contains("28 2 p^ = [1..2]\n"), shown);
      assertTrue(shown.contains("5 2 q^ = 'ab' *\n"), shown);
   }
}

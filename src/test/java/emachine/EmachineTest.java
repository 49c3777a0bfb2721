/*
 * Runs the emachine directly on object files. It checks that undoing each packet gives back
 * exactly the state from before it, that a program computes its expected values, and that the
 * table dump lists every section. It also checks that the code section prints back as it was read,
 * that malformed files raise InvalidFileException with the right message, and that a mode-one file
 * runs. States are compared as strings built by reflection from private fields.
 */
package emachine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import objfile.InvalidFileException;

import org.junit.jupiter.api.Test;

class EmachineTest {
   /**
    * An object file used by several tests.
    */
   static final String CALLS = "src/test/resources/calls.cod";

   /** Everything that undo must restore: memory, free map, stacks, registers, label and variable stacks. */
   static String state(Emachine em) throws Exception {
      // Private fields are read by name, so renaming them in Emachine or its memory class breaks
      // this test.
      Object mem = field(em, "dataMem");
      // Free map entries past lastEntry are never read.
      int last = (Integer)field(mem, "lastEntry");
      // The free map is cut at lastEntry, so entries past it cannot make two equal states compare
      // different.
      StringBuilder b = new StringBuilder(dump(field(mem, "dataMemory")))
         .append(dump(Arrays.copyOf((Object[])field(mem, "freeMemory"), last + 1)));
      for (String name : new String[] {"exe", "eAddress", "var", "lab"})
         b.append(name).append(dump(field(em, name)));
      return b.toString();
   }

   /**
    * getDeclaredField finds only fields declared in o's own class, not inherited ones.
    */
   static Object field(Object o, String name) throws Exception {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   /**
    * Renders scalars with String.valueOf, lists and arrays as "{a,b,}", and other objects as
    * name=value for each non-static field of their own class. The object graph must be acyclic,
    * since nothing tracks what was visited.
    */
   static String dump(Object o) throws Exception {
      if (o == null || o instanceof Number || o instanceof String || o instanceof Boolean)
         return String.valueOf(o);
      StringBuilder b = new StringBuilder("{");
      if (o instanceof List)
         for (Object e : (List<?>)o)
            b.append(dump(e)).append(',');
      else if (o.getClass().isArray())
         for (int i = 0; i < Array.getLength(o); i++)
            b.append(dump(Array.get(o, i))).append(',');
      else
         for (Field f : o.getClass().getDeclaredFields())
            if (!Modifier.isStatic(f.getModifiers())) {
               f.setAccessible(true);
               b.append(f.getName()).append('=').append(dump(f.get(o))).append(';');
            }
      return b.append('}').toString();
   }

   static String printed(String file) throws Exception {
      PrintStream out = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The stream flushes on each write, and the original System.out is restored even if loading
      // throws.
      System.setOut(new PrintStream(bytes, true));
      try {
         // The last argument true makes the constructor print the sections it loaded, which is the
         // output printed() collects.
         new Emachine(null, file, null, true);
      } finally {
         System.setOut(out);
      }
      return bytes.toString();
   }

   static Emachine load(String text) throws Exception {
      // The constructor takes a path, so the text is written to a temporary file first.
      Path p = Files.createTempFile("emachine", ".cod");
      Files.writeString(p, text);
      return new Emachine(null, p.toString(), null, false);
   }

   @Test
   void forwardToEndThenBackwardRestoresEveryState() throws Exception {
      for (String file : new String[] {CALLS, "examples/declarations.cod"}) {
         Emachine em = new Emachine(null, file, null, false);
         List<String> states = new ArrayList<>();
         // states.get(k) is the state after k packets have executed.
         states.add(state(em));
         while (!em.endOfProgram(em.getCurrentPacket())) {
            em.executePacket();
            states.add(state(em));
         }
         em.reverse();
         // After reverse, each executePacket undoes one packet, so the first undo must match
         // states.get(size - 2). Example: three packets give states 0 to 3, and the undos are
         // compared with 2, 1 and 0.
         for (int k = states.size() - 2; k >= 0; k--) {
            em.executePacket();
            assertEquals(states.get(k), state(em), file + " after undoing packet " + k);
         }
         // endOfProgram holds again once every packet has been undone.
         assertTrue(em.endOfProgram(em.getCurrentPacket()));
      }
   }

   @Test
   void callsLoopAndBooleanComparisonsGiveTheirResults() throws Exception {
      Emachine em = new Emachine(null, CALLS, null, false);
      while (!em.endOfProgram(em.getCurrentPacket()))
         em.executePacket();
      // The loop called inc three times, so x is 3 and i is 0.
      assertEquals(3, em.readData(em.getVarAddress(0, 1)).intDataValue());
      assertEquals(0, em.readData(em.getVarAddress(1, 1)).intDataValue());
      // The two comparison results are in consecutive words from register 2's newest address.
      int le = em.getVarAddress(2, 1);
      assertTrue(em.readData(le).boolDataValue(), "true <= true");
      assertTrue(em.readData(le + 1).boolDataValue(), "false >= false");
   }

   static Process dump(String file) throws Exception {
      // Runs Emachine's main in a new JVM on the test class path, so its exit code and its
      // standard error can be checked.
      return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
         "-cp", System.getProperty("java.class.path"), "emachine.Emachine", file).start();
   }

   @Test
   void tableDumpPrintsEverySectionOfEachExample() throws Exception {
      for (String name : new String[] {"sumloop", "factorial", "declarations"}) {
         Process p = dump("examples/" + name + ".cod");
         String out = new String(p.getInputStream().readAllBytes());
         assertEquals(0, p.waitFor(), name);
         for (String section : new String[] {"CODE", "LABEL", "VARIABLE", "STATSCOPE", "PACKET",
                                             "SOURCE", "STRING"})
            assertTrue(out.contains("[" + section + "SECTION]"), name + " " + section);
      }
      // A file that is not an object file makes main print "Invalid object file" on standard error
      // and exit with 1.
      Process p = dump("pom.xml");
      assertEquals("Invalid object file", new String(p.getErrorStream().readAllBytes()).trim());
      assertEquals(1, p.waitFor());
   }

   @Test
   void codeSectionIsPrintedBackAsItWasRead() throws Exception {
      String file = Files.readString(Path.of(CALLS));
      String read = file.substring(file.indexOf("0 : br"), file.indexOf("[LABELSECTION]"));
      String out = printed(CALLS);
      String back = out.substring(out.indexOf("0: br"), out.indexOf("[LABELSECTION]"));
      // The file writes "0 : br" and the printout "0: br"; stripping whitespace and colons from
      // both ignores spacing differences.
      assertEquals(read.replaceAll("\\s|:", ""), back.replaceAll("\\s|:", ""));
   }

   @Test
   void loadErrorsAreReported() throws Exception {
      String good = Files.readString(Path.of(CALLS));
      // Each case gives a text found in the good file, its replacement, and a text the error
      // message must contain; the last case removes the whole variable section.
      String[][] cases = {
         {"JAVA EMACHINE OBJECT FILE", "EMACHINE OBJECT FILE", "Non-Java Emachine object file"},
         {"[LABELSECTION] 5", "[LABELSECTION] 0\n[LABELSECTION] 5", "Multiple label register sections"},
         {"add c, I", "plus c, I", "Invalid opcode plus"},
         {"CI3", "CIthree", "Invalid constant value"},
         {"[VARIABLESECTION] 3\n0 : 1\n1 : 1\n2 : 2\n", "", "Variable section not found"},
      };
      for (String[] c : cases) {
         // If the good file lacked the text, replace would change nothing and the case would test
         // the unchanged file.
         assertTrue(good.contains(c[0]), c[0]);
         InvalidFileException e = assertThrows(InvalidFileException.class,
            () -> load(good.replace(c[0], c[1])));
         assertTrue(e.getMessage().contains(c[2]), e.getMessage());
      }
   }

   @Test
   void modeOneFileKeepsItsFirstSourceLineAndRuns() throws Exception {
      String file = "src/test/resources/mode1.cod";
      List<String> lines = Files.readAllLines(Path.of(file));
      int header = 0;
      while (!lines.get(header).startsWith("[SOURCESECTION]"))
         header++;
      Emachine em = new Emachine(null, file, null, false);
      assertEquals(lines.get(header + 1), em.getSourceCode()[0]);
      // Running to the end without an exception is the check.
      while (!em.endOfProgram(em.getCurrentPacket()))
         em.executePacket();
   }
}

package emachine;

import animator.ProgramAnimator;

import java.io.EOFException;
import java.io.IOException;
import java.net.URL;

import objfile.InvalidFileException;
import objfile.Objfile;
import objfile.ObjfileConstants;
import objfile.SectionHeader;

/**
   <P> The Emachine loads an object file and executes it packet by
   packet, forward or in reverse. Except for the methods loadObjectFile
   and initEmachine, the public methods give access to the packet
   table, the static scope table, the variables and the data memory
   for animating the program. </P>
*/
public class Emachine implements EmachineConstants, ObjfileConstants 
{
   /* Current program counter. */
   private int programCounter;
   /**
    * Address of the last instruction that advanced the program counter; -1 before any has run.
    * reverse swaps it into programCounter.
    */
   private int prevProgramCounter;

   /* Contains a list of strings used by the program. */
   private Strings strSpace;

   /* Contains a list of emachine instructions. */
   private ProgramMemory pgmMemory;

   /* Contains the variable registers. */
   private Variables var;

   /* Contains the label registers. */
   private Labels lab;

   /* Contains the source code as a list of strings. */
   private SourceCode source;

   /* Contains the static scope table. */
   private StaticScope statScope;

   /* Contains the packet table for the program. */
   private Packets pkt;

   /* Basic data structures. */

   /* Address and index registers used to affect emachine addressing modes. */
   private EmachineAddress eAddress;

   /* Control register for emachine instruction execution. */
   private EmachineFlags eFlags;

   /* Data memory block used during program execution. */
   private DataMemory dataMem;

   /* Object used to interpret and execute emachine instructions. */
   private ExecuteInstruction exe;

   /* ProgramAnimator associated with this Emachine. */
   private ProgramAnimator pgmAnimator;

   /**
    * Constructor. objectName is the name of the object file, opened
    * relative to url. printTables is a flag that, if true, will print
    * the contents (tables) of the object file as they are read and
    * loaded into the Emachine.
    */
   public Emachine(ProgramAnimator pa, String objectName,
                   URL url, boolean printTables)
         throws InvalidFileException, InternalEmachineException
   {
      // Assigned before initEmachine, which hands it to the new ExecuteInstruction.
      pgmAnimator = pa;
      
      try
      {
         /** Assign values to the tables from the object file. */
         loadObjectFile(objectName, url, printTables);

         /**
          * Initialize the Emachine data structures not in and/or part of
          * the compiled exercise program.
          */
         initEmachine();
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }
      catch (InvalidFileException e)
      {
         throw e;
      }
   }

   /**
    * The table dump: loads the object file named by args[0] and prints every table as it is
    * read. A load error goes to standard error with exit status 1.
    */
   public static void main(String[] args)
   {
      try
      {
         new Emachine(null, args[0], null, true);
      }
      catch (InvalidFileException | InternalEmachineException e)
      {
         System.err.println(e.getMessage());
         System.exit(1);
      }
   }

   /** Initialize the rest of the Emachine data structures. */
   public void initEmachine()
      throws InternalEmachineException
   {
      try
      {
         /** Create the basic data structures not in the object file. */

         eAddress = (new EmachineAddress());

         eFlags = (new EmachineFlags());

         // A new DataMemory drops every stored value and restores one free range over the whole
         // memory. Tables loaded from the object file are kept, so reset rewinds execution without
         // reloading.
         dataMem = (new DataMemory());

         exe = (new ExecuteInstruction(pgmAnimator));

         programCounter = 0;
         
         // -1 means no instruction has run yet. Reversing at this point sets the program counter
         // to -1.
         prevProgramCounter = -1;

         /** Set the Address Register and Index Register to zero. */
         eAddress.setAr(0);
         // Both registers must be set before the first decodeAddr, which reads them through getAr
         // and getIr.
         eAddress.setIr(0);

         /**
          * Flag 2 selects the execution direction: set means forward,
          * cleared means reverse. Execution starts forward.
          */
         eFlags.setFlag(2);
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }
   }

   /** Reset the emachine. */
   public void reset()
      throws InternalEmachineException
   {
      try
      {
         initEmachine();
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }
   }

   /**
    * <P> Execute a packet. </P>
    *
    * <P> Find the current packet in the Packets packet table associated
    * with the current program counter value. Loop while the program
    * counter is >= currentPacket.startAddress. Inside the loop, find
    * the current instruction and decode it. In the next statement,
    * get the datum value from either the instruction (literal data)
    * or from data memory.
    *
    * Execute the instruction and update the program counter. If the
    * program counter > currentPacket.endAddress, return. </P>
    */
   public void executePacket()
      throws InternalEmachineException
   {
      try
      {
         /* Get the current packet. */
         PacketTable currentPacket =
            pkt.getCurrentPacket(programCounter);

         /* Execute packet. */
         while (programCounter >= currentPacket.startAddress())
         {
            // Forward execution ends the packet by passing endAddress. Reverse execution ends it
            // by falling below startAddress, which fails the loop test. The packet is looked up
            // only once, so a jump to an address outside its range also ends the call.
            if (programCounter > currentPacket.endAddress())
            {
               return;
            }

            /* Clear flag 3; if the instruction sets it, the program counter is left as is. */
            eFlags.resetFlag(3);

            /* Retrieve current instruction from the instruction table. */
            EmachineInstruction instruction =
               pgmMemory.getInstruction(programCounter);

            // The opcode selects the argument type that decodeAddr uses to decide whether any
            // operand is fetched.
            int opcode = instruction.opcode();
            
            /* Get the operand address of the instruction. */
            int address = eAddress.decodeAddr(instruction,
               OpcodeInfo.opcodeArgType(opcode), var, dataMem);

            /* Get the datum value. */
            EmachineDataValue data;

            // decodeAddr returns -3 for no operand, -2 for immediate data, and otherwise a data
            // memory address.
            switch (address)
            {
               /* -3: no argument, -2: immediate; the datum is in the instruction. */
               case -3:
               case -2:
                  data = instruction.data();
                  break;

               default:
                  // May be null when the location has never been written; the instruction receives
                  // it as it is.
                  data = dataMem.readData(address);
                  break;
            }

            // The instruction can change the program counter, flags, registers and memory through
            // the references passed here, including this Emachine.
            exe.executeInstruction(instruction, address, data,
               this /* Emachine */,
               eFlags, dataMem, lab, var, eAddress, strSpace);

            // Flag 3 set means the instruction placed the program counter itself, so neither
            // counter is moved. Otherwise the executed address becomes prevProgramCounter before
            // stepping.
            if (!eFlags.getFlag(3))
            {
               /* Adjust prevProgramCounter... */
               prevProgramCounter = programCounter;

               /**
                * ...and increment/decrement Program Counter
                */
               incPc();
            }
         } // End while(programCounter >= currentPacket.startAddress())
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }
      catch (EndOfProgramException e)
      {
         // A program counter with no packet is reported here as an internal error, while
         // getCurrentPacket reports the same condition as null.
         throw new InternalEmachineException(e.getMessage());
      }
   }

   /** Reverse the execution direction of the emachine. */
   public void reverse()
      throws InternalEmachineException
   {
      try
      {
         /* Toggle the execution direction. */
         if (eFlags.getFlag(2))
         {
            eFlags.resetFlag(2);
         }
         else
         {
            eFlags.setFlag(2);
         }

         /**
          * Exchange prevProgramCounter and programCounter.
          */
         int saveProgramCounter = programCounter;

         // After the swap, the next step starts at the instruction last executed and moves the
         // other way. prevProgramCounter then holds where stepping had stopped.
         programCounter = prevProgramCounter;

         prevProgramCounter = saveProgramCounter;
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }
   }

   /** @return The current program source code as an array of strings. */
   public String[] getSourceCode()
   {
      return source.getSourceCode();
   }

   /** @return The current packet, or null at the end of the program. */
   public PacketTable getCurrentPacket()
   {
      try
      {
         // Looked up fresh from the program counter on every call.
         return pkt.getCurrentPacket(programCounter);
      }
      catch (EndOfProgramException e)
      {
         return null;
      }
   }

   /** 
    * @return The return value from a call to 
    * <PRE> Packets.atEnd(table). </PRE> */
   public boolean atEnd(PacketTable table)
      throws InternalEmachineException
   {
      if (table != null)
         return pkt.atEnd(table);

      throw new InternalEmachineException("Emachine.atEnd: null packet");
   }

   /** @return True if table is the return value for a call to 
    * <PRE> Emachine.getCurrentPacket  </PRE>
    * after the end of the program has been reached; false otherwise. */
   public boolean endOfProgram(PacketTable table)
   {
      // Only a null from getCurrentPacket marks the end, so a caller must test this before passing
      // the packet to the accessors below, which reject null.
      if (table == null)
         return true;
      else
         return false;
   }

   /** 
    * @return True if the source code is to be highlighted for 
       the given packet in the current execution direction; false otherwise. */
   public boolean showSource(PacketTable table)
      throws InternalEmachineException
   {
      if (table == null)
      {
         throw new InternalEmachineException("Emachine.showSource: null packet");
      }

      try
      {
         // Flag 2 chooses between the forward and reverse directive words. Bit 4 asks for the
         // source to be highlighted.
         if (eFlags.getFlag(2))
         {
            if ((table.forwardDirectives() & 4) == 0)
               return false;
            else
               return true;
         }
         else /* move in the reverse direction */
         {
            if ((table.reverseDirectives() & 4) == 0)
               return false;
            else
               return true;
         }
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }
   }

   /** @return True if the variables are to be updated for 
    * the given packet in the current execution direction; 
    * false otherwise. */
   public boolean updateVars(PacketTable table)
      throws InternalEmachineException
   {
      if (table == null)
      {
         throw new InternalEmachineException("Emachine.updateVars: null packet");
      }

      try
      {
         if (eFlags.getFlag(2))
         {
            // Bit 1 of the directive word asks for the variable display to be updated.
            if ((table.forwardDirectives() & 1) == 0)
               return false;
            else
               return true;
         }
         else /* Move in the reverse direction. */
         {
            if ((table.reverseDirectives() & 1) == 0)
               return false;
            else
               return true;
         }
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }
   }

   /** @return True if execution is to pause at the 
    * given packet in the current execution direction;
    * false otherwise. */
   public boolean pause(PacketTable table)
      throws InternalEmachineException
   {
      if (table == null)
      {
         throw new InternalEmachineException("Emachine.pause: null packet");
      }

      try
      {
         if (eFlags.getFlag(2))
         {
            // Bit 2 of the directive word asks execution to pause.
            if ((table.forwardDirectives() & 2) == 0)
               return false;
            else
               return true;
         }
         else /* Move in the reverse direction. */
         {
            if ((table.reverseDirectives() & 2) == 0)
               return false;
            else
               return true;
         }
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }
   }

   /** @return The source program starting line number for 
      the given packet. */
   public int startLine(PacketTable table)
      throws InternalEmachineException
   {
      if (table != null)
         return table.startLine();

      throw new InternalEmachineException("Emachine.startLine: null packet");
   }
   
   /** 
    * @return The source program ending line number for 
    * the given packet. */
   public int endLine(PacketTable table)
      throws InternalEmachineException
   {
      if (table != null)
         return table.endLine();

      throw new InternalEmachineException("Emachine.endLine: null packet");
   }

   /** 
    * @return The source program starting column number for 
       the given packet. */
   public int startCol(PacketTable table) 
      throws InternalEmachineException
   {
      if (table != null)
         return table.startCol();

      throw new InternalEmachineException("Emachine.startCol: null packet");
   }

   /** @return The source program ending column number for 
     the given packet. */
   public int endCol(PacketTable table) 
      throws InternalEmachineException
   {
      if (table != null)
         return table.endCol();

      throw new InternalEmachineException("Emachine.endCol: null packet");
   }

   /** @return The starting address of the given packet. */
   public int startAddress(PacketTable table)
      throws InternalEmachineException
   {
      if (table != null)
         return table.startAddress();

      throw new InternalEmachineException("Emachine.startAddress: null packet");
   }
   
   /** 
    * @return The ending address of the given packet. */
   public int endAddress(PacketTable table)
      throws InternalEmachineException
   {
      if (table != null)
         return table.endAddress();

      throw new InternalEmachineException("Emachine.endAddress: null packet");
   }

   /**
    * @return The scope number of the given packet. */
   public int scope(PacketTable table)
      throws InternalEmachineException
   {
      if (table != null)
         return table.scope();

      throw new InternalEmachineException("Emachine.scope: null packet");
   }

   /** 
    * @return The packet type of the given packet. */
   public int pktType(PacketTable table)
      throws InternalEmachineException
   {
      if (table != null)
         return table.pktType();

      throw new InternalEmachineException("Emachine.pktType: null packet");
   }

   /** 
    * @return The packet scope of the given packet. */
   public int pktScope(PacketTable table) 
      throws InternalEmachineException
   {
      if (table != null)
         return table.pktScope();

      throw new InternalEmachineException("Emachine.pktScope: null packet");
   }

   /** 
    * @return The string at strIndex in the string space. */
   public String stringAt(int strIndex) 
      throws InternalEmachineException
   {
      try 
      {
         return strSpace.stringAt(strIndex);
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }
   }

   /**
      <P>
      Open the object file for input using the constructor
      for the Objfile class and read section headers, 
      loading each table based upon the section header read.
      Every required section must occur exactly once.
      </P>
   */
   void loadObjectFile(String objectName, URL url, boolean printTables)
         throws InvalidFileException   
   {
      /* Sections seen so far. */
      boolean seenStrings = false;
      boolean seenCode = false;
      boolean seenVariables = false;
      boolean seenLabels = false;
      boolean seenSource = false;
      boolean seenScope = false;
      boolean seenPackets = false;

      // Constructing the Objfile opens objectName relative to url; an open failure arrives as
      // its InvalidFileException. The file is closed when the load ends.
      try (Objfile objFile = new Objfile(objectName, url))
      {
         /* Get the next section header in the object file. */
         SectionHeader sh = objFile.readSectionHeader();

         /* EOFCODEFILE ends the object file. */
         while (sh.sName != EOFCODEFILE)
         {
            // Sections CODESECT to STRINGSECT are loaded. Any other number loads nothing.
            switch (sh.sName)
            {
               /* Code section. */
               case CODESECT:
                  {
                     // Each section may appear only once; a second copy is rejected instead of
                     // replacing the loaded table.
                     if (seenCode == true)
                     {
                        throw new InvalidFileException(
                           "Error in object file: Multiple code sections");
                     }
                     else
                     {
                        seenCode = true;
                     }

                     /* Instantiate the Emachine instruction table */
                     pgmMemory = new ProgramMemory();

                     /* Load the program memory table. */
                     pgmMemory.loadInstructionTable(objFile, sh.sSize);

                     if (printTables == true)
                     {
                        pgmMemory.printInstructionTable(sh.sSize);
                     }
                     break;
                  }

               /* Label section. */
               case LABELSECT:
                  {
                     if (seenLabels == true)
                     {
                        throw new InvalidFileException(
                           "Error in object file: Multiple label register sections");
                     }
                     else
                     {
                        seenLabels = true;
                     }

                     /* Instantiate the Labels object. */
                     lab = new Labels();

                     /* Load the label table. */
                     lab.loadLabelRegisters(objFile, sh.sSize);

                     if (printTables == true)
                     {
                        lab.printLabelRegisters(sh.sSize);
                     }
                     break;
                  }

               /* Variable section. */
               case VARSECT:
                  {
                     if (seenVariables == true)
                     {
                        throw new InvalidFileException(
                           "Error in object file: Multiple variable register sections");
                     }
                     else
                     {
                        seenVariables = true;
                     }

                     /* Instantiate the Variables object. */
                     var = new Variables();

                     /* Load the variables table. */
                     var.loadVariableRegisters(objFile, sh.sSize);

                     if (printTables == true)
                     {
                        var.printVariableRegisters(sh.sSize);
                     }
                     break;
                  }

               /* Static scope section. */
               case STATSCOPSECT:
                  {
                     if (seenScope == true)
                     {
                        throw new InvalidFileException(
                           "Error in object file: Multiple static scope sections");
                     }
                     else
                     {
                        seenScope = true;
                     }

                     statScope = new StaticScope();
                     statScope.loadStaticScopeTable(objFile, sh.sSize);


                     if (printTables == true)
                     {
                        statScope.printStaticScopeTable(sh.sSize);
                     }
                     break;
                  }

               /* Packet section. */
               case PACKETSECT:
                  {
                     if (seenPackets == true)
                     {
                        throw new InvalidFileException(
                           "Error in object file: Multiple packet sections");
                     }
                     else
                     {
                        seenPackets = true;
                     }

                     pkt = new Packets();
                     pkt.loadPacketTable(objFile, sh.sSize);

                     if (printTables == true)
                     {
                        pkt.printPacketTable(sh.sSize);
                     }
                     break;
                  }

               /* Source section. */
               case SOURCESECT:
                  {
                     if (seenSource == true)
                     {
                        throw new InvalidFileException(
                           "Error in object file: Multiple source sections");
                     }
                     else
                     {
                        seenSource = true;
                     }

                     source= new SourceCode();
                     source.loadSourceCode(objFile, sh.sSize);

                     if (printTables == true)
                     {
                        source.printSourceCode();
                     }
                     break;
                  }

               /* String section. */
               case STRINGSECT:
                  {
                     if (seenStrings == true)
                     {
                        throw new InvalidFileException(
                           "Error in object file: Multiple string sections");
                     }
                     else
                     {
                        seenStrings = true;
                     }

                     strSpace = new Strings();
                     strSpace.loadStrings(objFile, sh.sSize);

                     if (printTables == true)
                     {
                        strSpace.printStrings(sh.sSize);
                     }
                     break;
                  }

               default:
                  break;
            }
            /* Get the next section header in the object file. */
            sh = objFile.readSectionHeader();
         }

         // All seven sections are required. The checks run in a fixed order, so only the first
         // missing section is named.
         if (seenCode == false)
         {
            throw new InvalidFileException(
               "Error in object file: Code section not found");
         }
         if (seenVariables == false)
         {
            throw new InvalidFileException(
               "Error in object file: Variable section not found");
         }
         if (seenLabels == false)
         {
            throw new InvalidFileException(
               "Error in object file: Label section not found");
         }
         if (seenScope == false)
         {
            throw new InvalidFileException(
               "Error in object file: Static scope section not found");
         }
         if (seenPackets == false)
         {
            throw new InvalidFileException(
               "Error in object file: Packet section not found");
         }
         if (seenSource == false)
         {
            throw new InvalidFileException(
               "Error in object file: Source section not found");
         }
         if (seenStrings == false)
         {
            throw new InvalidFileException(
               "Error in object file: String section not found");
         }
      }
      catch (EOFException e)
      {
         // EOFException is a subclass of IOException and must stay the earlier catch, or the
         // compiler rejects the later one.
         throw new InvalidFileException(
            "Error in object file (EOFException): " +
            e.getMessage());
      }
      catch (IOException e)
      {
         throw new InvalidFileException(
            "Error in object file (IOException): " +
            e.getMessage());
      }
      catch (InvalidFileException e)
      {
         throw e;
      }
   }

   /** Set the current program counter. */
   void setPc(int pc)
   {
      // Used by instructions that jump. They set flag 3 so that executePacket does not also step
      // the counter.
      programCounter = pc;
   }

   /** @return The current program counter. */
   int getPc()
   {
      return programCounter;
   }

   /** Adjust the current program counter in the execution direction. */
   private void incPc()
      throws InternalEmachineException
   {
      try
      {
         // Flag 2 set steps forward, cleared steps backward. Only reverse changes it after
         // initEmachine sets it.
         if (eFlags.getFlag(2))
         {
            ++programCounter;
         }
         else
         {
            --programCounter;
         }
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }
   }

   /* Assist in reversing the stepping of a packet. */

   /** Set the previous program counter. */
   void setPrevPc(int pc)
   {
      // Lets an instruction that places the counter itself also record the address to return to on
      // reverse.
      prevProgramCounter = pc;
   }

   /** @return The previous program counter. */
   int getPrevPc()
   {
      return prevProgramCounter;
   }

   /**
    * Used in animating code
    * @return the number of procedures in Emachine program 
    */
   public int getNumProcs()
   {
      return statScope.getNumProcs();
   }
   
   /**
    * Used in animating code
    * @return the dynamic level of the current emachine state 
    */
   public int getDynamLevel()
   {
      return exe.getDynamLevel();
   }
   
   /** 
    * Used in animating code
    * @return The dynamic address for procId. */
   public int getDynamAddr(int procId)
   {
      return exe.getDynamAddr(procId);
   }
   
   /**
    * Used in animating code
    * @return the static scope table
    */
   public StaticScopeTable[] getStatScope()
   {
      return statScope.getStatScope();
   }
	
   /**
    * Used in animating code
    * <P> Retrieve the address for the variable associated with the
    * specified var register and dynamic level. </P>
    * @return the variable address
    */
   public int getVarAddress(int varRegNum, int dynamLevel)
      throws InternalEmachineException
   {
      try
      {
         // Unlike the one-argument lookup in decodeAddr, this takes an explicit dynamic level, so
         // the animator can read variables of any active procedure.
         return var.getVarAddress(varRegNum, dynamLevel);
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }
   }
   
   /**
     * Used in animating code
    * <P> DataMemory.readData() method - retrieves the <I>value</I> of 
    * the specified data memory location in data memory </P>
    * @return  Data memory value
    */
   public EmachineDataValue readData(int address) 
      throws InternalEmachineException
   {
      try
      {
         return dataMem.readData(address);
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }
   }

    /**
     * Used in animating code
     * <P> DataMemory.checkChangeRecord() method - check the change record to determine if a 
     * location has been written.
     * </P>
     * @return  Data change record flag.
     */
   public boolean checkChangeRecord(int address)
      throws InternalEmachineException
   {
      try
      {
         return dataMem.checkChangeRecord(address);
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }
   }
   
   /**
    * Used in animating code
    * <P> DataMemory.clearChangeRecord() method - clears the whole change record </P>
    */
   public void clearChangeRecord()
   {
      // Marks are never cleared during execution, so the animator calls this to start a new round
      // of change tracking.
      dataMem.clearChangeRecord();
   }
}

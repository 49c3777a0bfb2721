package emachine;

/**
   <P>This Class represents the main Emachine address
   register and index register, and provides the basic data
   structure and operations required to access the address and
   index registers.</P>
   
   <P> The decodeAddr method of this class is used by the execution
   mechanism to apply the address/index register values to the current
   address and implement "addressing modes":</P>
   
   <PRE>1. immediate addressing (datum in the instruction)</PRE>
   <PRE>2. register addressing (address == contents of address register)</PRE>
   <PRE>3. direct addressing (address == variable address)</PRE>
   <PRE>4. indexed addressing (address == base address + indexReg)</PRE>
   <PRE>5. indirect addressing (address == data[base address])</PRE>
   <PRE>6. no data value (no operand instructions)</PRE>
*/

class EmachineAddress implements EmachineConstants 
{ 
   /** Emachine index register. */
   private EmachineDataValue indexReg;
   
   /** Emachine address register. */
   private EmachineDataValue addressReg;
      
   /** Set the address register value. */
   void setAr(int data)
   {
      addressReg = new EmachineDataValue(data);
   }
   
   /** @return The current address register value. */
   int getAr()
   { 
      // setAr must be called first; initEmachine sets both registers to 0.
      return addressReg.intDataValue();
   }
   
   
   /** Set the index register value. */
   void setIr(int data)
   {
      indexReg = new EmachineDataValue(data);
   }
   
   /** @return The current index register value. */
   int getIr()
   {
      return indexReg.intDataValue();
   }
   
   /** 
    * <P>
    * Determine the absolute data memory address of the emachine
    * operation.
    * </P>
    *
    * @param instruction A reference to an EmachineInstruction object
    * representing the Emachine instruction.
    *
    * @param argType Argument type of operation as found in
    * OpcodeInfo.opcodeArgType.
    *
    * @param var Reference to the class Variables. 
    *
    * @param dataMem Reference to the class DataMemory.
    *
    * @return The calculated memory address: -3 for a no-argument
    * instruction, -2 for immediate addressing, otherwise a data
    * memory address (-1 if an indirect address is unset).
    */
   int decodeAddr(EmachineInstruction instruction, 
      int argType, Variables var, DataMemory dataMem)
         throws InternalEmachineException
   {
      // -3 is returned unchanged for argument type 2, where no operand is fetched.
      int address = -3;
      
      try
      {
         /** 
          * <P>
          * Argument type 2 is a no-argument instruction. 
          * </P>
          */
         if (argType != 2)
         {
            /* Immediate mode: the datum is carried in the instruction. */
            if ( (instruction.addrMode() & 1) != 0)
            {
               // -2 tells executePacket to take the datum from the instruction rather than from
               // memory.
               address = -2;
            }
            /* Register mode: the address is in the address register. */
            else if ( (instruction.addrMode() & 4) != 0)
            {
               address = getAr();
            }
            /* Otherwise instruction.intData() is a variable register number. */
            else
            {
               // The variable's address is looked up without an explicit dynamic level.
               address = var.getVarAddress(instruction.intData());
            }

            // A -1 from the address register or the variable lookup is rejected before indexing or
            // indirection is applied.
            if (address == -1) 
               throw
                  new InternalEmachineException("EmachineAddress.decodeAddr: " +
                     "Invalid emachine address");

            /** 
             * <P>
             * The following commands apply modifications to the address 
             * depending upon the emachine addressing modes.
             *
             * Using the indexed addressing mode.
             * </P>
             */
            if ( (instruction.addrMode() & 8) != 0)
               address = address + getIr();

            else if ( (instruction.addrMode() & 0x10) != 0)
            {
               // Bits 8 and 0x10 both add the index register. Example: base address 200 with the
               // index register at 3 gives 203.
               address = address + getIr();
            }

            /**
             * <P>
             * Using the indirect addressing mode. Indirect addressing is
             * not applied to opcode 2.
             * </P>
             */
            else if ( ((instruction.addrMode() & 0x20) != 0) && 
                      (instruction.opcode() != 2) )
            {
               // The location at the computed address holds the target address. A location never
               // written reads as null and gives -1.
               EmachineDataValue indirAddress = dataMem.readData(address);
               if (indirAddress != null) 
               {
                  address = indirAddress.intDataValue();
               }
               else
               {
                  address = -1;
               }
            }

            /* Argument type 1 requires a valid address. */
            if ((argType == 1) && (address == -1))
            {
               // Only argument type 1 rejects an unset indirect address; other types return -1 to
               // the caller.
               throw
                  new InternalEmachineException("EmachineAddress.decodeAddr: " +
                     "Illegal addressing mode");
            }
         }
      }
      catch (InternalEmachineException e)
      {
         throw e;
      }

      return address;
   }
}

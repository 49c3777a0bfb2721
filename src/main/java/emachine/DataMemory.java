package emachine;

/**
   <P>
   This class represents the data memory for the Emachine 
   and illustrates how the memory is allocated to absolute 
   (static) and relative variables. 
   </P>

   <P>
   The memory is organized to support both absolute addressing 
   and relative addressing.
   The memory array is very large and only those locations containing non-null
   values are in actual use.
   </P>
   
   <P>
   When a block is unallocated the elements of the memory array are set to 
   null to indicate that they are no longer in use.
   </P>
   
   <P>
   When a data location is updated by <I>writeData</I>, the boolean element
   in the array dataChanged is set to true. The only way to clear a dataChanged
   element is the call clearChangeRecord, which will clear all of the elements in the 
   array.
   </P>
*/

class DataMemory implements EmachineConstants 
{ 
   /** The data memory itself. */
   private EmachineDataValue[] dataMemory;
   
   /** The data memory change record. */
   private boolean[] dataChanged;
   
   /** The array of free memory entries. */
   private FreeMemoryMap[] freeMemory;
   
   /** 
     * The index of the last entry
     * in use in the freeMemory array. 
     * */
   private int lastEntry;
   
   /** Constructor. */
   DataMemory() 
   {  
      // Addresses run from 0 to 12287. The bound 12288 is also written out in the initial free
      // range, in clearChangeRecord and in allocData, so all of them must change together.
      dataMemory = new EmachineDataValue[12288];
      dataChanged = new boolean[12288];
      // The free map holds at most 100 free ranges. Entries 0 to lastEntry are sorted by lower
      // bound and have inclusive bounds. No two ranges overlap or touch, and entries past
      // lastEntry are never read.
      freeMemory = new FreeMemoryMap[100];
      
      /* 
          The entire data memory is free when the 
          Emachine is initialized.
       */
      freeMemory[0] = new FreeMemoryMap(0,12288 - 1);
      // Example: at start the map is the single range [0,12287]. lastEntry falls to -1 once every
      // location is allocated.
      lastEntry = 0;
   }
   
   /**
    * <P>
    * Update data memory. If changeFlag is false, this is an internal
    * memory update and the change flag in dataChanged is not set.
    * </P>
    */
   void writeData(EmachineDataValue data, int address, boolean changeFlag)
      throws InternalEmachineException
   {
      try
      {
         // The value is stored even when changeFlag is false; the flag only decides whether the
         // change record marks the location. A bad address fails here, before either array
         // changes.
         dataMemory[address] = data;
         if (changeFlag == false) return;
         dataChanged[address] = true;
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         throw new InternalEmachineException(
            "DataMemory.writeData: Invalid data memory address = " + address);
      }
   }
   
   /** Read data memory. */
   EmachineDataValue readData(int address)
      throws InternalEmachineException
   {
      try
      {
         // Null for a location never written, or one released by unallocData.
         return dataMemory[address];
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         throw new InternalEmachineException(
            "DataMemory.readData: Invalid data memory address = " + address);
      }
   }
   
   /** Check the data change record. */
   boolean checkChangeRecord(int address)
      throws InternalEmachineException
   {
      try
      {
         return dataChanged[address];
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         throw new InternalEmachineException(
            "DataMemory.checkChangeRecord: Invalid data memory address = " + address);
      }
   }
   
   /** Clear the change record (set all entries to false). */
   void clearChangeRecord()
   {
      // Writes made with changeFlag false never set a mark, so after this call they stay unmarked.
      for (int i = 0; i < 12288; ++i)
         dataChanged[i] = false;
   }
      
   /** 
    * <P>
    * allocData(address, size) will allocate size data locations and return the 
    * base address of the allocated block. 
    * </P>
    *
    * <P>
    * If address is equal to -1, data memory is allocated dynamically. Otherwise,
    * an attempt is made to allocate data memory starting at address.
    * </P>
    */
   int allocData(int address, int size) throws InternalEmachineException
   {
      int baseAddress = -1;
                        
      try 
      {
         // A negative lastEntry means the map holds no free range at all.
         if (lastEntry < 0) throw 
            new InternalEmachineException("DataMemory.allocData: Free memory map overflow");
            
         /** 
          * <P>
          * If address is -1, we are going to allocate the first
          * block of freeMemory which can accomodate the storage
          * request, set baseAddress equal to the allocated base
          * address and update the free memory map accordingly. 
          * </P>
          */
         if (address == -1)
         {
            // First fit in address order. Example: with only [0,12287] free, a request of size 10
            // returns 0 and the range becomes [10,12287].
            for (int index = 0; index <= lastEntry; ++index)
            {
               /** 
                * Check for the first free entry greater or equal to the 
                * requested size. 
                */
               if ( (freeMemory[index].upper() - freeMemory[index].lower() + 1) >= size)
               {
                  /** Set the return value. */
                  baseAddress = freeMemory[index].lower();
                  
                  /**
                   * <P>
                   * If freeMemory[index] is larger than the requested memory,
                   * allocate memory from the lower bound and return. Do this
                   * by incrementing freeMemory[index].lower by size.
                   * </P>
                   *
                   * <P>
                   * If freeMemory[index] == requested size, shift
                   * entries freeMemory[index+1] to freeMemory[lastEntry]
                   * down one entry and deallocate entry lastEntry.
                   * </P>
                   */
                  if ( (freeMemory[index].upper() - freeMemory[index].lower() + 1) > size)
                  {
                     // Shrinking from the bottom keeps the range's place in the sorted order, so
                     // no entries move.
                     freeMemory[index].lower(freeMemory[index].lower() + size) ;
                     return baseAddress;
                  }
                  else
                  {
                     // Exact fit: the range is used up, so later entries are copied down one place
                     // to keep entries 0 to lastEntry contiguous. The object left at the old
                     // lastEntry is no longer read.
                     for (int i = index; i < lastEntry; ++i)
                     {
                        freeMemory[i].lower(freeMemory[i+1].lower());
                        freeMemory[i].upper(freeMemory[i+1].upper());
                     }
                     
                     /** Free lastEntry. */
                     --lastEntry;
                     return baseAddress;
                  }// end if ( (freeMemory[index].upper() - freeMemory[index].lower() + 1) > size...)
               }// end if ( (freeMemory[index].upper() - freeMemory[index].lower() + 1) >= size)
               
            }// end for (index = 0; index <= lastEntry; ++index)
            
            /** No free block is large enough. */
            throw new InternalEmachineException(
               "DataMemory.allocData: Unable to find a" +
               " suitable free memory block");
            
         }// end if (address == -1)
         
         /** Do not allow the requested memory to extend past the end of data memory. */
         if ( (address + size - 1) >= 12288)
            throw new InternalEmachineException(
               "DataMemory.allocData: Invalid memory block requested");
         
         /**
          * <P>
          * If address is not -1, we are trying to allocate a specific
          * memory block.
          * </P>
          */
         for (int index = 0; index <= lastEntry; ++index)
         {
            /** 
             * <P>
             * If freeMemory[index] is less than the requested
             * address, do not change it and keep looking.
             * </P>
             *
             * <P>
             * If freeMemory[index] does not contain the whole requested
             * block, we have encountered an overlap.
             * </P>
             *
             * <P>
             * Otherwise the block is taken out of freeMemory[index].
             * </P>
             */
            if (freeMemory[index].upper() >= address)
            {
               // Ranges are sorted and disjoint, so the first range ending at or above address is
               // the only one that could hold the block. If it starts after address, or ends
               // before address + size - 1, part of the request is already allocated.
               if ( (freeMemory[index].lower() > address) ||
                    (freeMemory[index].upper() < (address + size - 1) ) )
               {
                  throw new InternalEmachineException(
                     "DataMemory.allocData: " +
                     "Requested memory overlaps memory currently in use");
               }
                  
               /**
                * <P>
                * Take the block from left to right (lower to upper).
                * </P>
                */
               if (freeMemory[index].lower() == address)
               {
                  // The overlap test has already ruled out a shorter range, so this only matches a
                  // range of exactly the requested size, which is removed.
                  if (freeMemory[index].upper() <= (address + size - 1))
                  {
                     /** Remove freeMemory[index] by shifting entries down. */
                     for (int i = index; i < lastEntry; ++i)
                     {
                        freeMemory[i].lower(freeMemory[i+1].lower());
                        freeMemory[i].upper(freeMemory[i+1].upper());
                     }
                     
                     /** Free lastEntry. */
                     --lastEntry;
                     return address;
                  }
               
                  // Example: range [100,199], address 100, size 20 leaves [120,199].
                  freeMemory[index].lower(freeMemory[index].lower() + size);
                  return address;
               } 
               /**
                * <P>
                * Take the block from right to left (upper to lower).
                * </P>
                */
               else if (freeMemory[index].upper() == (address + size - 1 ) )
               {
                  // Example: range [100,199], address 180, size 20 leaves [100,179].
                  freeMemory[index].upper(freeMemory[index].upper() - size);
                  return address;
               }
               /**
                * <P>
                * Take the middle of a block.
                * </P>
                */
               else
               {
                  /** Allocate a new entry. */
                  freeMemory[lastEntry + 1] = new FreeMemoryMap(0,0);
                  
                  /** Shift entries down. */
                  for (int i = lastEntry; i >= index; --i)
                  {
                     // Copying runs from the top down, so each entry is moved before its slot is
                     // overwritten.
                     freeMemory[i+1].lower(freeMemory[i].lower());
                     freeMemory[i+1].upper(freeMemory[i].upper());
                  }
                     
                  /** Allocate memory. */
                  freeMemory[index].upper(address - 1);
                  // Example: range [0,99], address 40, size 10 splits into [0,39] and [50,99].
                  freeMemory[index + 1].lower(address + size);
                  
                  /** We need to allocate lastEntry. */
                  ++lastEntry;
                  
                  return address;
               }
            }
         }// end for (int index = 0; index <= lastEntry; ++index)

         /** 
          * <P>
          * If we get here, it means that we are trying to allocate
          * memory that has already been allocated.
          * </P>
          */
          throw new InternalEmachineException(
            "DataMemory.allocData: Requested memory is in use");
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         // Any reach past the end of the map array ends here, including a split made while all 100
         // entries are in use.
         throw new InternalEmachineException(
            "DataMemory.allocData: Invalid freeMemory reference");
      }
   }

   /** 
    * <P>
    * unallocData(address, size) will unallocate size data locations
    * starting at address and manage the free memory map.
    * </P>
    */
   void unallocData(int address, int size)
      throws InternalEmachineException
   {
      try
      {
         // The scan stops at the first range starting above address. The freed block therefore
         // lies after freeMemory[index-1] and before freeMemory[index].
         int index = 0;
         
         /** Find the index to insert the unallocated block. */
         while ( (index <= lastEntry) && (freeMemory[index].lower() <= address))
         {
            ++index;
         }
         
         /** 
          * In this case, building a new lastEntry is
          * a possibility.
          */
         if (index > lastEntry)
         {
            /** 
             * <P>
             * If lastEntry + 1 is equal to the size of the free memory map,
             * we have encountered a free memory map overflow.
             * </P>
             */
            if ((lastEntry + 1) == 100)
               throw new
                  InternalEmachineException("DataMemory.unallocData: " +
                                            "Free memory map overflow");
                                      
            /** Allocate a new entry. */
            ++lastEntry;
            
            /** Add to the last entry in the free memory map. */
            freeMemory[lastEntry] = new FreeMemoryMap(address, address + size - 1);
         }
         /** 
          * <P>
          * The freed block ends right before freeMemory[index]:
          * extend that entry downwards.
          * </P>
          */
         else if ((address + size) == freeMemory[index].lower())
         {
            // Example: with [50,99] free, releasing address 40, size 10 gives [40,99].
            freeMemory[index].lower(address);
         }
         /**
          * <P>
          * The case where freeMemory[index] is a logical extension of 
          * freeMemory[index - 1] is the case where freeMemory[index].lower
          * is greater than (address + size) and freeMemory[index-1].upper
          * + 1 == address.
          * </P>
          *
          * <P>
          * In this case we do not need to allocate a new entry.
          * </P>
          */
         else if ((index > 0) && ( (freeMemory[index-1].upper() + 1) == address) )
         {
            // Example: with [0,39] free and the next range starting above 50, releasing address
            // 40, size 10 gives [0,49].
            freeMemory[index-1].upper(address + size - 1);
         }
         else
         {
            /** 
             * <P>
             * This is a new entry in freeMemory. 
             * If lastEntry + 1 is equal to the size of the free memory map,
             * we have encountered the same overflow situation as above. 
             * </P>
             */
            if ((lastEntry + 1) == 100)
               throw new
                  InternalEmachineException("DataMemory.unallocData: " +
                                            "Free memory map overflow");

            
            /** Allocate a new entry. */
            freeMemory[lastEntry + 1] = new FreeMemoryMap(0,0);
                  
            /** Shift entries down. */
            for (int i = lastEntry; i >= index; --i)
            {
               // The new block gets its own entry here. It cannot touch freeMemory[index], or the
               // branch that extends that entry downwards would have been taken.
               freeMemory[i+1].lower(freeMemory[i].lower());
               freeMemory[i+1].upper(freeMemory[i].upper());
            }
            
            /** We just allocated a new entry. */
            ++lastEntry;
               
            /** Free the memory. */
            freeMemory[index].lower(address);
            freeMemory[index].upper(address + size - 1);
         }
            
         /**
          * <P>
          * Finally, consolidate the free memory array. 
          * Specifically, if index > 0 and 
          * freeMemory[index - 1].upper + 1 == freeMemory[index].lower
          * we must consolidate to prevent an overflow.
          * </P>
          */
         if ( (index > 0) && ( (freeMemory[index - 1].upper() + 1) ==
                               freeMemory[index].lower()) )
         {
            // Each branch above can only create a touching pair at index-1 and index, so this
            // single check keeps the map free of touching ranges. Example: [0,39] and [40,99]
            // merge into [0,99] and lastEntry drops by one.
            freeMemory[index - 1].upper(freeMemory[index].upper());
            
            /** Shift entries down. */
            for (int i = index; i < lastEntry; ++i)
            {
               freeMemory[i].lower(freeMemory[i+1].lower());
               freeMemory[i].upper(freeMemory[i+1].upper());
            }
            
            /** Free lastEntry. */
            --lastEntry;
         }
         
         /** Now delete the memory in the dataMemory array. */
         for (int i = 0; i < size; ++i)
         {
            // Released locations read back as null. The change record is not cleared.
            dataMemory[address + i] = null;
         }   
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         throw new InternalEmachineException(
            "DataMemory.unallocData: Invalid array reference");
         
      }
   }
}

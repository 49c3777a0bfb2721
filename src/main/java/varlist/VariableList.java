/*
 * Turns the emachine's current activation state into a flat Vector of VariableData rows for
 * display. buildVarlist walks each dynamic level, writes a procedure head row, and then hands each
 * entry in that procedure's symbol list to addVariable, addRecord or addAddress. Those methods
 * recurse through addArray, addStringVar, addSetVar and the leaf formatters, and each row reaches
 * the shared varList through addElement, so list order is call order. Values are read with
 * readData, either at getVarAddress(reg, inhibition) plus the entry offset and an extra offset,
 * or, in absolute mode, at an address the caller already resolved. The level argument grows by one
 * inside arrays, records and pointee data, whose rows are bracketed by head and tail rows.
 */
package varlist;

import emachine.Emachine;
import emachine.EmachineConstants;
import emachine.EmachineDataValue;
import emachine.InternalEmachineException;
import emachine.StaticScopeTable;

import java.util.Vector;

/**
 * This class is used for building the varlist table.
 */

public class VariableList implements VarlistConstants, EmachineConstants{
    
    
    /**
     * Keeps the emachine for reads, change records, frame addresses and the string table, and
     * takes the array reference returned by getStatScope once. Each later symbol lookup in this
     * object goes through that reference instead of asking the emachine again.
     */
    public VariableList(Emachine emachine)
    {
        statScopeTable = emachine.getStatScope();
        emachine_ = emachine;
    }


    /**
     *This method builds the variables symbol table
     */
 
   
    public Vector buildVarlist(int maxVariablesPerProc)throws InternalEmachineException
    {
        int i, currentDynamicAddr, biggerLevel, number, countAgain;
        int endRangePerChild;
        int vNum;

        // One counter per procedure number, sized by getNumProcs(). The procNum() of each active
        // scope entry must fall below that count, or the increment throws
        // ArrayIndexOutOfBoundsException, which the catch below does not handle.
        int procCountArray[] = new int[emachine_.getNumProcs()];

        try{
            // Highest dynamic level index. Both loops visit levels 0 through biggerLevel
            // inclusive, so a level count of 0 visits none and returns whatever varList already
            // holds.
            biggerLevel = emachine_.getDynamLevel() - 1;

            // After this first pass, a procedure with two active levels holds a count of 2. The
            // second pass turns that count into a per-level activation number.
            for(i = 0; i <= biggerLevel; i++)
            {
                /* count all active procedures */
                currentDynamicAddr = emachine_.getDynamAddr(i);
                (procCountArray[statScopeTable[currentDynamicAddr].procNum()])++;
            }

            // Each dynamic level gives a VLPROCHEAD row at level 0 with the procedure's name and
            // table index, followed by its variables at level 1.
            for(i = 0; i <= biggerLevel; i++)
            {
                /* for each dynamic level */
                currentDynamicAddr = emachine_.getDynamAddr(i);
                /* add procedures */
                addElement(VLPROCHEAD,
                              0,
                              statScopeTable[currentDynamicAddr].name(),
                              currentDynamicAddr,
                              -1,
                              0,
                              false);
                // Post-decrement: number takes the current count and the array keeps one less.
                // With two levels of the same procedure, the first visited level gets 2 and the
                // second gets 1. The number is passed on as the inhibition argument that
                // getVarAddress resolves.
                number = procCountArray[statScopeTable[currentDynamicAddr].procNum()]--;
                // Unlike addRecord and addAddress, which pre-increment past child, this scan
                // starts at the child entry itself and runs until an entry of type 16.
                vNum = statScopeTable[currentDynamicAddr].child();
                // Example: with child 40 and maxVariablesPerProc 10, endRangePerChild is 50. On
                // the capped level, indices 40 to 50 are then the most that can be shown, eleven
                // entries.
                endRangePerChild = vNum + maxVariablesPerProc;
                // Only the last level visited (i == biggerLevel) is capped by endRangePerChild.
                // Every other level runs on to its type 16 terminator.
                while((statScopeTable[vNum].type() != 16) && ((i != biggerLevel) || (vNum <= endRangePerChild)))
                {
                    // Entries past endRangePerChild occur only on levels other than the last, and
                    // there a count above 1 is lowered by one. For example, number 2 gives
                    // countAgain 1 past the range, while entries within range keep 2.
                    if((number > 1) && (vNum > endRangePerChild))
                        countAgain = number - 1;
                    else
                        countAgain = number;
                    // Every call in this switch passes absolute false and reg -1, so the register
                    // and offset come from the entry itself and the base address from
                    // getVarAddress.
                    switch (statScopeTable[vNum].type())
                    {
                        // Entries of type 6, 7, 8 and 15 produce no row, and the scan just moves
                        // on.
                        case 6:
                        case 7:
                        case 8:
                        case 15:
                            break;
                        // Type 17 is a record. Non-array records are expanded field by field,
                        // while arrays of records go through addVariable, which forwards them to
                        // addArray. The empty name makes addRecord label the record with its own
                        // entry name, e.g. "Record x".
                        case 17:
                            if(statScopeTable[vNum].arrayType() == 0)
                                addRecord("",1,-1,vNum,false,countAgain,0,false,-1);
                            else
                                addVariable("",1,-1,vNum,false,countAgain,0,-1);
                                
                            break;
                        // Type 3 is a pointer. A scalar pointer is followed into its pointee by
                        // addAddress, while pointer arrays go through addVariable, which forwards
                        // them to addArray.
                        case 3:
                            if(statScopeTable[vNum].arrayType() == 0)
                                addAddress("",1,-1,vNum,false,countAgain,0,false,-1);
                            else                   
                                addVariable(statScopeTable[vNum].name(),1,-1,vNum,false,countAgain,0,-1);
                            break;
                        // Everything else, meaning scalars, strings, sets and arrays of them, is
                        // sorted out inside addVariable.
                        default:
                            addVariable("",1,-1,vNum,false,countAgain,0,-1);
                    }
                    vNum++;
                } 
            } 
        }
        catch(InternalEmachineException e)
        {
            throw e;
        }
        // The returned Vector is the varList field itself. Nothing here clears it, so rows from an
        // earlier call stay in front of new ones.
        return(varList);
    }

    /**
     * This method adds one row in the variable table
     *@param type int
     *@param level int
     *@param string String
     *@param symtabIndex int
     *@param reg int
     *@param inhibition int
     *@param change boolean
     */

    void addElement(int type, int level, String string, int symtabIndex,
                      						 int reg, int inhibition, boolean change)
    {
        // Builds one VariableData row from the arguments and appends it. The type picks how the
        // row is shown, the level gives its nesting depth, and the last argument records whether
        // the emachine reported a change.
        VariableData varData = new VariableData( type,
	                                         level,
                        		         string,
                        		         symtabIndex,
                        		         reg,
                        		         inhibition,
                        		         change);
	varList.addElement(varData);
    }
    
    
    
    /**
     *this method adds variables to variable table
     *@param name String
     *@param level int
     *@param reg int
     *@param index int
     *@param absolute boolean
     *@param inhibition int
     *@param offset int
     *@param address int
     */
    void addVariable(String name, int level, int reg, int index, boolean absolute,
                     int inhibition, int offset, int address) throws InternalEmachineException
    {
        int tag, tableType;
        StringBuffer printString = new StringBuffer();
        EmachineDataValue datum = null;
        int arrayType, stringIndex, varSize;
        boolean goodAddress, valid, stringIndexed, charIndexed;
        boolean changed;
        boolean variableWithFunctions;
        int stringConst;
        boolean variableOfEnumerated, enumerated;
        boolean constant;

        /* initializations */
        goodAddress = true;
        // With these defaults, a tag matching no case below is treated as a plain, non-constant
        // value with tableType -1, which addDataValue reports as an unknown type.
        valid = false;
        tableType = -1;
        stringIndexed = false;
        charIndexed = false;
        variableOfEnumerated = false;
        enumerated = false;
        constant = false;
        variableWithFunctions = false;
        stringConst = 0;
        changed = false;

        try{
            // arrayType 1 sends the entry to addArray below. stringIndex is the base position in
            // the emachine's string table from which enum names are read, by adding the value to
            // it.
            arrayType = statScopeTable[index].arrayType();
            varSize = statScopeTable[index].varSize();
            stringIndex = statScopeTable[index].stringIndex();
            // indexType 4 gives character subscripts and 26 gives string-table subscripts. Any
            // other value leaves numeric subscripts, which is how addArray then prints them.
            switch (statScopeTable[index].indexType())
            {
                case 4:
                    charIndexed = true;
                    break;
                case 26:
                    stringIndexed = true;
                    break;
            }
            tag = statScopeTable[index].type();
            /* some cases fall through to share the table type */
            switch (tag)
            {
                // tableType selects the formatter in addDataValue, VLBOOLEAN to VLCHARACTER.
                // Unlisted tags, such as 18 and 28 to 31, leave it at -1.
                case 11:
                    // Tags 11, 26, 10 and 14 set a flag and fall through into the next case for
                    // their table type. So 11 is a boolean function, 26 an enumerated integer, 10
                    // a real function and 14 a pointer function.
                    variableWithFunctions = true;
                case 0:
                    tableType = VLBOOLEAN;
                    break;
                case 26:
                    variableOfEnumerated = true;
                case 1:
                    tableType = VLINTEGER;
                    break;
                case 10:
                    variableWithFunctions = true;
                case 2:
                    tableType = VLREAL;
                    break;
                case 14:
                    variableWithFunctions = true;
                case 3:
                    tableType = VLPOINTER;
                    break;
                case 4:
                    tableType = VLCHARACTER;
                    break;
                // Tags 9 and 13 are integers labelled as functions. Tag 13 is also shown by name
                // through the enum string table.
                case 9:
                    variableWithFunctions = true;
                    tableType = VLINTEGER;
                    break;
                case 13:
                    variableWithFunctions = true;
                    variableOfEnumerated = true;
                    tableType = VLINTEGER;
                    break;
                case 17:
                    tableType = -1;
                    break;
                // Tags 19 to 22 and 25 are constants. Only the label gains " (Constant)"; the
                // value is still read from memory and formatted like a variable.
                case 19:
                    constant = true;
                    tableType = VLINTEGER;
                    break;
                case 20:
                    constant = true;
                    tableType = VLREAL;
                    break;
                case 21:
                    constant = true;
                    tableType = VLBOOLEAN;
                    break;
                case 22:
                    constant = true;
                    tableType = VLCHARACTER;
                    break;
                // Tag 23 is a string constant. The word read from memory is not shown itself but
                // is used by addStringConst as an index into the emachine's string table.
                case 23:
                    stringConst = 1;
                    tableType = VLINTEGER;
                    break;
                // Tag 24 is both labelled " (Enumerated)" and shown by name through addEnumValue.
                case 24:
                    enumerated = true;
                    variableOfEnumerated = true;
                    tableType = VLINTEGER;
                    break;
                case 25:
                    constant = true;
                    tableType = VLPOINTER;
                    break;
                // A non-array tag 27 entry leaves this switch with VLCHARACTER but is then handled
                // as a string pointer by the next switch.
                case 27:
                    tableType = VLCHARACTER;
                    break;
            }
            // Arrays are handed over whole, with the flags worked out above. addArray emits its
            // own head, element and end rows, so nothing more is done here.
            if (arrayType == 1)
            {
                addArray(name,level,reg,index,absolute,inhibition,stringIndexed,variableOfEnumerated,
                         charIndexed, tableType,varSize,offset,address);
                return;
            }
            
            // Tags 18 and 27 are strings and 28 to 31 are sets. Both span more than one memory
            // word, so they bypass the single read in the default branch.
            switch (tag)
            {
                case 18:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                {
                    /* create print string */
                    printString.append(name);
                    // The label is the caller's prefix followed by the entry name, e.g. prefix
                    // "r." and name "s" give "r.s".
                    printString.append(statScopeTable[index].name());
                    int offs;
                    int value;
                    // In absolute mode, address already points at the value. So offs and value are
                    // zeroed and the address counts as valid without any lookup.
                    if(absolute)
                    {
                        offs = 0;
                        value = 0;
                        valid = true;
                        // Tag 27 holds a pointer to the characters. The word at the variable is
                        // read and its integer becomes the new address, and an unreadable word
                        // turns address into -1, which addStringVar reports as undefined.
                        if(tag == 27)
                        {
                            EmachineDataValue stringPointer = emachine_.readData(address+offs+value);
                            if(stringPointer != null)
                                address = stringPointer.intDataValue();
                            else
                                address = -1;
                        }
                    }
                    else
                    {
                        // In frame-relative mode, reg comes from the entry unless the caller gave
                        // one. The base comes from getVarAddress for that register and inhibition,
                        // with -1 meaning the base cannot be resolved.
                        if (reg == -1)
                            reg = statScopeTable[index].varReg();
                        offs = statScopeTable[index].offset();
                        value = offset;
                        address = emachine_.getVarAddress(reg,inhibition);
                        if(address == -1)
                            valid = false;
                        else
                            valid = true;
                        // Same dereference as in the absolute branch, but done only once the base
                        // is known to be valid. The read is at base + entry offset + caller
                        // offset.
                        if (valid && (tag == 27))
                        {
                            EmachineDataValue stringPointer = emachine_.readData(address+offs+value);
                            if(stringPointer != null)
                                address = stringPointer.intDataValue();
                            else
                                address = -1;
                        }
                    }
                    // Set tags go to addSetVar with base, offs and value kept apart. Strings go to
                    // addStringVar, which adds offs, value and the lower bound itself for tag 18,
                    // and uses the dereferenced address as it is for tag 27.
                    if ((tag != 18) && (tag != 27))
                        addSetVar(printString.toString(),level,reg,index,inhibition,address,valid,offs,value);
                    else
                        addStringVar(printString.toString(),level,index,reg,inhibition,address,offs,value,valid);
                    return;
                }
                default:
                {
                    // On the scalar path one word is read and formatted. Example: base 100 from
                    // getVarAddress, entry offset 3 and caller offset 2 read the word at 105.
                    if (reg == -1)
                        reg = statScopeTable[index].varReg();
                    printString.append(name);
                    printString.append(statScopeTable[index].name());
                    int offs;
                    int value;
                    if(absolute)
                    {
                        offs = 0;
                        value = 0;
                    }
                    else
                    {
                        offs = statScopeTable[index].offset();
                        value = offset;
                        address = emachine_.getVarAddress(reg,inhibition);
                        if(address == -1)
                            goodAddress = false;
                        else
                            goodAddress = true;
                    }
                    // In absolute mode goodAddress keeps its initial true, so the read happens at
                    // the caller's address.
                    if (goodAddress)
                    {
                        datum = emachine_.readData(address+offs+value);
                        // The change flag comes from the emachine's change record for the same
                        // address that was read, and it is carried into whichever row follows.
                        changed = emachine_.checkChangeRecord(address+offs+value);
                    }
                    // Only a readable datum makes the variable valid. An unreadable one yields a
                    // VLUNDEFINED row and returns before datum is dereferenced.
                    if (datum != null)
                        valid = true;
                    // Suffixes are added in a fixed order, Constant, then Function, then
                    // Enumerated, and before the undefined check. An unreadable constant therefore
                    // reads like "c (Constant) is undefined".
                    if (constant || (stringConst == 1))
                        printString.append(" (Constant)");
                    if (variableWithFunctions == true)
                        printString.append(" (Function)");
                    if (enumerated == true)
                        printString.append(" (Enumerated)");
                    if (!valid)
                    {
                        printString.append(" is undefined");
                        addElement(VLUNDEFINED,level,printString.toString(),index,reg,inhibition,changed);
                        return;
                    }
                    // The string-constant case takes priority over the enumerated flag. Enumerated
                    // entries are shown by name, and the rest go to addDataValue with the
                    // tableType chosen above.
                    if (stringConst == 1)
                        addStringConst(printString.toString(),level,index,reg,datum.intDataValue(),changed);
                    else
                        if (variableOfEnumerated == true)
                            addEnumValue(datum.intDataValue(),printString.toString(),level, index,
                                         reg, stringIndex,inhibition,changed);
                        else
                            addDataValue(datum,printString.toString(),level,index,reg,inhibition,tableType,changed);
                    return;
                }
            }
        }    
        catch(InternalEmachineException e)
        {
            throw e;
        }
    }
    /**
     *This method adds characters to a variable table
     *@param printString String
     *@param level int
     *@param index int
     *@param reg int
     *@param inhibition int
     *@param address int
     *@param offset int
     *@param value int
     *@param goodAddress boolean
     */
    void addStringVar(String printString, int level, int index, int reg,
                         int inhibition, int address, int offset, int value,
                         boolean goodAddress) throws InternalEmachineException
    {
        /* NOTE: constant strings are handled differently: addStringConst*/
        StringBuffer name = new StringBuffer();
        boolean end;
        EmachineDataValue datum;
        boolean first = true;
        boolean changed = false;
        try {
            name.append(printString);
            end = false;
            // Reading happens only with a usable base. If goodAddress is false or address is -1,
            // control falls through to the single VLUNDEFINED row at the end, which has changed
            // false.
            if(goodAddress && (address != -1))
            {
                // Tag 18 strings are read starting at address + lowerbound + offset + value. Other
                // callers pass an address that already points at the first character.
                if(statScopeTable[index].type() == 18)
                    address += statScopeTable[index].lowerbound() + offset + value;

                /* read characters until the terminating zero */
                while(!end)
                {
                    // Each word holds one character. Example: words 'h', 'i', 0 give "s = 'hi'",
                    // while a zero first word gives "s = ''".
                    datum = emachine_.readData(address);
                    // The change flag is ORed over every word read, so a change to any character
                    // marks the whole string row.
                    changed |= emachine_.checkChangeRecord(address);
                    if(datum != null)
                    {
                        if (first == true)
                        {
                            name.append(" = '");
                            first = false;
                        }
                        if(datum.charDataValue() != '\0')
                            name.append(datum.charDataValue());
                        else
                        {
                            end = true;
                            name.append("'");
                        }
                    }
                    else
                    {
                        // An unreadable first character gives a VLUNDEFINED "is undefined" row and
                        // clears goodAddress, so no VLSTRING row follows. A later unreadable
                        // character just closes the quote and keeps the partial text.
                        if (first == true)
                        {
                            goodAddress = false;
                            name.append(" is undefined");
                            addElement(VLUNDEFINED,level,name.toString(),index,reg,inhibition,changed);
                        }
                        else
                            name.append("'");
                        end = true;
                    }
                    address++;
                }
                // goodAddress is false here only when the first character was unreadable, and in
                // that case the VLUNDEFINED row has already been added.
                if (goodAddress)
                    addElement(VLSTRING,level,name.toString(),index,reg,inhibition,changed);
                return;
            }
            name.append(" is undefined");
            addElement(VLUNDEFINED,level,name.toString(),index,reg,inhibition,changed);
        }
        catch(InternalEmachineException e)
        {
            throw e;
        }
    }

    /**
     *This method adds arrays to the variable table
     *@param name String
     *@param level int
     *@param reg int
     *@param index int
     *@param absolute boolean
     *@param inhibition int
     *@param stringIndexed boolean
     *@param enumerated boolean
     *@param charIndexed boolean
     *@param dataType int
     *@param variableSize int
     *@param offset int
     *@param address int
     */

    void addArray(String name, int level, int reg, int index, boolean absolute,
                     int inhibition, boolean stringIndexed, boolean enumerated,
                     boolean charIndexed, int dataType, int variableSize, int offset,
                     int address) throws InternalEmachineException
    {
        int offs, value;
        EmachineDataValue datum = null;
        boolean goodAddress;
        StringBuffer printString;
        StaticScopeTable table;
        StaticScopeTable subTable;
        // arrayOffset counts the elements already handed to addAddress or addRecord. Starting at
        // -1 makes the first element's offset exactly offset + 0.
        int arrayOffset = -1;
        boolean changed = false;
        int i;
        int stringIndex;
        int subSym, range;
        int elementAddress;
        int keepAddress;

        goodAddress = true;

        try {
            // table is the array's own entry. Its lowerbound and upperbound give the first
            // dimension, and when nextIndex is not 0, the entry at nextIndex + 1 holds the next
            // dimension.
            table = statScopeTable[index];
            if (reg == -1)
            {
                reg = table.varReg();
            }
            // Elements are emitted at level + 1 between this header row and the "End Array" row,
            // which has the same type.
            addElement(VLARRAYHEAD,level,"Array "+table.name(),index,reg,inhibition,false);
            // Base position in the string table for enum element names, used by addEnumValue for
            // each element.
            stringIndex = table.stringIndex();
            // In absolute mode elementAddress walks from the caller's address with no offsets.
            // Otherwise it starts at the frame base, and offs + value are added at each read.
            if (absolute == true)
            {
                elementAddress = address;
                offs = 0;
                value = 0;
            }
            else
            {
                offs = table.offset();
                value = offset;
                elementAddress = emachine_.getVarAddress(reg,inhibition);
                if(elementAddress == -1)
                    goodAddress = false;
            }
            // For a multi-dimensional tag 18 array, the entry offset is folded into elementAddress
            // once, before the loop.
            if (goodAddress && (table.type() == 18) && (table.nextIndex() != 0))
                elementAddress += table.offset();
            // The outer loop runs over the first subscript, inclusive at both ends. An upper bound
            // below the lower bound gives no element rows, only the head and End Array rows.
            for (i=table.lowerbound();i<=table.upperbound();i++)
            {
                if (table.nextIndex() == 0)	/* no other array subscript */
                {
                    printString = new StringBuffer();
                    printString.append(table.name());
                    printString.append("[");
                    // Label with one subscript. String-indexed arrays print stringAt(i),
                    // char-indexed ones print the character with code i in quotes, and others
                    // print the number, e.g. "a[3]" or "a['x']".
                    if (stringIndexed == true)
                    {
                        printString.append(emachine_.stringAt(i));
                        printString.append("]");
                    }
                    else
                       if (charIndexed == true)
                       {
                            printString.append("'");
                            printString.append(new Character((char) i));
                            printString.append("']");
                       }
                       else
                       {
                            printString.append(Integer.toString(i));
                            printString.append("]");
                       }
                    switch(table.type())
                    {
                        // For pointer elements, frame-relative mode steps by offset and absolute
                        // mode steps by address. Example: offset 4 and variableSize 2 give element
                        // offsets 4, 6 and 8. In absolute mode addAddress drops the offset, and
                        // address grows by 2 per element instead.
                        case 3:
                            arrayOffset++;
                            addAddress(printString.toString(),level+1,reg,index,absolute,inhibition,
                                       offset + arrayOffset * variableSize,true,address);
                            if(absolute)
                                address += variableSize;
                            break;
                        // Record elements step through the array in the same way as pointer
                        // elements.
                        case 17:
                            arrayOffset++;
                            addRecord(printString.toString(),level+1,reg,index,absolute,inhibition,
                                      offset + arrayOffset * variableSize,true,address);
                            if(absolute)
                                address += variableSize;
                            break;
                        // For string-pointer elements, the pointer word is read and its value is
                        // handed to addStringVar as the string's address. elementAddress is then
                        // restored before stepping on: by 3 in absolute mode, or by variableSize
                        // otherwise.
                        case 27:
                            keepAddress = elementAddress;
                            if (goodAddress)
                            {
                                datum = emachine_.readData(elementAddress+offs+value);
                                if(datum != null)
                                    elementAddress = datum.intDataValue();
                                else
                                    elementAddress = -1;
                            }
                            addStringVar(printString.toString(),level+1,index,reg,inhibition,elementAddress,offs,value,goodAddress);
                            elementAddress = keepAddress;
                            if (goodAddress)
                            {
                                if (absolute)
                                    elementAddress += 3;
                                else
                                    elementAddress += variableSize;
                            }
                            break;
                        // For scalar elements there is one read per element. With a bad base,
                        // datum stays null from its initialisation, so each element gets a
                        // VLUNDEFINED row.
                        default:
                            if (goodAddress)
                            {
                                datum = emachine_.readData(elementAddress+offs+value);
                                changed = emachine_.checkChangeRecord(elementAddress+offs+value);
                            }
                            if(datum == null)
                            {
                                printString.append(" is undefined");
                                addElement(VLUNDEFINED,level+1,printString.toString(),index,reg,inhibition,changed);
                            }
                            else
                             if (enumerated)
                                  addEnumValue(datum.intDataValue(),printString.toString(),level+1,
                                               index,reg,stringIndex,inhibition,changed);
                             else
                                  addDataValue(datum, printString.toString(),level+1,index,
                                               reg,inhibition,dataType,changed);
                            // elementAddress advances only with a good base, and offs + value stay
                            // fixed. Element k is therefore read at start + k * variableSize +
                            // offs + value.
                            if (goodAddress)
                                elementAddress += variableSize;
                            break;
                    }           
                }
                else
                {
                    // Second subscript: its bounds and index type come from the entry at nextIndex
                    // + 1.
                    subSym = table.nextIndex()+1;
                    subTable = statScopeTable[subSym];
                    // If that entry has no further dimension and the array holds strings (18) or
                    // sets (28 to 31), the inner dimension is not looped over. Instead one row is
                    // emitted per first subscript, and elementAddress steps by the array entry's
                    // varSize.
                    if((subTable.nextIndex() == 0) &&
                       ((table.type() == 18) || (table.type() == 28) || (table.type() == 29) ||
                        (table.type() == 30) || (table.type() == 31)))
                    {
                        printString = new StringBuffer();
                        printString.append(table.name());
                        printString.append("[");
                        if (stringIndexed == true)
                        {
                            printString.append(emachine_.stringAt(i));
                            printString.append("]");
                        }
                        else
                            if (charIndexed == true)
                            {
                                printString.append("'");
                                printString.append(new Character((char) i));
                                printString.append("']");
                            }
                            else
                            {
                                printString.append(Integer.toString(i));
                                printString.append("]");
                            }
                        if (table.type() == 18)
                            addStringVar(printString.toString(),level+1,index,reg,inhibition,elementAddress,offs,value,goodAddress);
                        else
                            addSetVar(printString.toString(),level+1,reg,index,
                                      inhibition,elementAddress,goodAddress,offs,value);
                        elementAddress += table.varSize();
                    }
                    else
                    {
                        // Otherwise every pair (i, range) gets its own row, labelled like
                        // "m[1,2]". Elements are taken in order with range varying fastest.
                        for (range = subTable.lowerbound();range <= subTable.upperbound();range++)
                        {
                            printString = new StringBuffer();
                            printString.append(table.name());
                            printString.append("[");
                            if (stringIndexed == true)
                            {
                                printString.append(emachine_.stringAt(i));
                                printString.append(",");
                            }
                            else
                                if (charIndexed == true)
                                {
                                    printString.append("'");
                                    printString.append(new Character((char) i));
                                    printString.append(",");
                                }
                                else
                                {
                                    printString.append(Integer.toString(i));
                                    printString.append(",");
                                }
                            // The second subscript is formatted from the sub entry's own
                            // indexType: 26 uses the string table, 4 prints a character, and
                            // anything else prints the number.
                            if(subTable.indexType() == 26)
                            {
                                printString.append(emachine_.stringAt(range));
                                printString.append("]");
                            }
                            else 
                                if(subTable.indexType() == 4)
                                {
                                    printString.append(new Character((char) range));
                                    printString.append("']");
                                }
                                else
                                {
                                    printString.append(Integer.toString(range));
                                    printString.append("]");
                                }
                            // Element handling matches the one-subscript switch, except that
                            // strings and sets share one case. That case steps by the array
                            // entry's varSize, or by 3 for tag 27 in absolute mode.
                            switch(table.type())
                            {
                                case 3:
                                    arrayOffset++;
                                    addAddress(printString.toString(),level+1,reg,index,absolute,inhibition,
                                               offset + arrayOffset * variableSize,true,address);
                                    if(absolute)
                                        address += variableSize;
                                    break;
                                case 17:
                                    arrayOffset++;
                                    addRecord(printString.toString(),level+1,reg,index,absolute,inhibition,
                                              offset + arrayOffset * variableSize,true,address);
                                    if(absolute)
                                        address += variableSize;
                                    break;
                                case 18:
                                case 27:
                                case 28:
                                case 29:
                                case 30:
                                case 31:
                                    keepAddress = elementAddress;
                                    if (goodAddress && (table.type() == 27))
                                    {
                                        datum = emachine_.readData(elementAddress+offs+value);
                                        if(datum != null)
                                            elementAddress = datum.intDataValue();
                                        else
                                            elementAddress = -1;
                                    }
                                    if ((table.type() != 18) && (table.type() != 27))
                                        addSetVar(printString.toString(),level+1,reg,index,inhibition,elementAddress,goodAddress,offs,value);
                                    else
                                        addStringVar(printString.toString(),level+1,index,reg,inhibition,elementAddress,offs,value,goodAddress);
                                    elementAddress = keepAddress;
                                    if (goodAddress)
                                    {
                                        if (absolute && (table.type() == 27))
                                            elementAddress += 3;
                                        else
                                            elementAddress += table.varSize();
                                    }
                                    break;
                                default:
                                    if (goodAddress)
                                    {
                                        datum = emachine_.readData(elementAddress+offs+value);
                                        changed = emachine_.checkChangeRecord(elementAddress+offs+value);
                                    }
                                    if(datum == null)
                                    {
                                        printString.append(" is undefined");
                                        addElement(VLUNDEFINED,level+1,printString.toString(),index,reg,inhibition,changed);
                                    }
                                    else
                                        if (enumerated)
                                            addEnumValue(datum.intDataValue(),printString.toString(),level+1,index,
                                                         reg,stringIndex,inhibition,changed);
                                        else
                                            addDataValue(datum, printString.toString(),level+1,index,reg,inhibition,
                                                         dataType,changed);
                                    if (goodAddress)
                                        elementAddress += variableSize;
                                    break;
                            }
                        }
                    }
                }
            }
            // The closing row is emitted after the loops at the header's level, whether or not the
            // base address was usable.
            addElement(15,level,"End Array",index,reg,inhibition,false);
        }
        catch(InternalEmachineException e)
        {
            throw e;
        }
    }
    /**
     *This method adds a string constant to VarList
     *@param printString String
     *@param level int
     *@param index int
     *@param reg int
     *@param stringIndex int
     *@param change boolean
     */
    void addStringConst(String printString,int level,int index,int reg,
                           int stringIndex,boolean change)  throws InternalEmachineException
    {
        StringBuffer string;
        
        try {
            string = new StringBuffer();
            string.append(printString);
            string.append(" = '");
            // stringIndex is the word read from the constant's location, used here as an index
            // into the emachine's string table.
            string.append(emachine_.stringAt(stringIndex));
            string.append("'");
            // The string index is stored in the row's inhibition slot in place of an inhibition
            // value.
            addElement(VLSTRING,level,string.toString(),index,reg,stringIndex,change);
        }
        catch(InternalEmachineException e)
        {
            throw e;
        }
    }
    

    /**
     * Formats one word according to tabType and adds one row of that same type. Booleans,
     * integers, reals and characters appear as "label = v", and pointers as "label -> n", or
     * "label = NIL" for -1. Any other tabType, such as -1, drops the label and gives a row of type
     * 24 reading e.g. "-1 (unknown type)".
     */
    void addDataValue(EmachineDataValue dataValue, String printString, int level, int symtabIndex, int reg,
			    int inhibition, int tabType, boolean change)
	{
        StringBuffer string = new StringBuffer();
        int table_type;

        switch (tabType)
        {
            case VLBOOLEAN:
                string.append(printString).append(" = ").append(dataValue.boolDataValue());
                table_type = VLBOOLEAN;
                break;
            case VLINTEGER:
                string.append(printString).append(" = ").append(dataValue.intDataValue());
                table_type = VLINTEGER;
                break;
            case VLREAL:
                string.append(printString).append(" = ").append(dataValue.floatDataValue());
                table_type = VLREAL;
                break;
            case VLPOINTER:
                if (dataValue.intDataValue() == -1)
                    string.append(printString).append(" = NIL");
                else
                    string.append(printString).append(" -> ").append(dataValue.intDataValue());
                table_type = VLPOINTER;
                break;
            case VLCHARACTER:
                string.append(printString).append(" = ").append(new Character(dataValue.charDataValue()).toString());
                table_type = VLCHARACTER;
                break;
            default:
                string.append(tabType).append(" (unknown type)");
                table_type = 24;
                break;
        }
        addElement(table_type,level,string.toString(),symtabIndex,reg,inhibition,change);
    }

    /**
     * This method adds a variable of enumerated type to varlist
     * @param value int
     * @param printString String
     * @param level int
     * @param index int
     * @param reg int
     * @param enum_index int
     * @param inhibition int
     * @param change boolean
     */

    void addEnumValue(int value, String printString, int level, int index, int reg,
                        int enum_index, int inhibition, boolean change)throws InternalEmachineException
	{
        try {
            StringBuffer string = new StringBuffer();
            StringBuffer indexString = new StringBuffer();

            // bitNum 0 and counter value make getEnumName read stringAt(enum_index + value). For
            // example, enum_index 40 and value 2 print the string at position 42.
            getEnumName(indexString,enum_index,0,value);
            string.append(printString).append(" = ").append(indexString);
            addElement(VLENUMELEMENT,level,string.toString(),index,reg,inhibition,change);
        }
        catch(InternalEmachineException e)
        {
            throw e;
        }
    }

    /**
     * This method is needed for getting the variable names of a 
     * enumerate type.
     * @param string StringBuffer
     * @param enum_index int
     * @param bitNum int
     * @param counter int
     */
    int getEnumName(StringBuffer string,int enum_index,int bitNum,int counter)throws
				   InternalEmachineException
    {
        try 
        {
            // The name's position is the plain sum of the three arguments. addSetVar passes bitNum
            // 0 and the set member number as counter.
            string.append(emachine_.stringAt(enum_index + bitNum + counter));
        }
        catch (InternalEmachineException e)
        {
            throw e;
        }
        // Callers ignore this return value.
        return(enum_index + 1);
    }

    /**
     *This method adds a record and its fields to the variable table
     *@param name String
     *@param level int
     *@param reg int
     *@param index int
     *@param absolute boolean
     *@param inhibition int
     *@param offset int
     *@param arrayElement boolean
     *@param address int
     */
    void addRecord(String name, int level, int reg, int index, boolean absolute,
                   int inhibition, int offset, boolean arrayElement, int address) throws InternalEmachineException
    {
        StringBuffer prefix = new StringBuffer();
        int child;
        int size;

        try {
            // reg is resolved once here and passed to every field, so all fields use the record's
            // register.
            if (reg == -1)
                reg = statScopeTable[index].varReg();
            child = statScopeTable[index].child();
            // A record entry with child -1 produces no rows at all.
            if (child != -1)
            {
                // The head row stores child, not index, as its symbol index. For array elements
                // name already holds e.g. "a[3]", so the entry name is not appended.
                if (arrayElement)
                    addElement(VLRECORDHEAD,level,"Record " + name,child,reg,inhibition,false);
                else
                    addElement(VLRECORDHEAD,level,"Record " + name + statScopeTable[index].name(),child,
                               reg,inhibition,false);
                // prefix is what each field prints before its own name, e.g. "r." or "a[3].". It
                // nests as records nest, giving labels like "r.inner.x".
                if (arrayElement)
                    prefix.append(name).append(".");
                else
                    prefix.append(name).append(statScopeTable[index].name()).append(".");
                // Thanks to the pre-increment, fields start at child + 1, and they end at the
                // first entry of type 16. That terminator's index is what the End Record row
                // carries.
                while (statScopeTable[++child].type() != 16)
                {
                    switch (statScopeTable[child].type())
                    {
                        // Field dispatch mirrors buildVarlist, but passes the record's reg, mode
                        // and address down at level + 1.
                        case 3:
                            if (statScopeTable[child].arrayType() == 0)
                                addAddress(prefix.toString(),level+1,reg,child,absolute,inhibition,offset,false,address);
                            else
                                addVariable(prefix.toString(),level+1,reg,child,absolute,inhibition,offset,address);
                            break;
                        // Nested records and record arrays are passed offset plus the field's own
                        // offset. The other fields get offset unchanged, and addVariable and
                        // addAddress add the field's entry offset themselves.
                        case 17:
                            if (statScopeTable[child].arrayType() == 0)
                                addRecord(prefix.toString(),level+1,reg,child,absolute,inhibition,
                                          offset + statScopeTable[child].offset(),false,address);
                            else
                                addVariable(prefix.toString(),level+1,reg,child,absolute,inhibition,
                                            offset + statScopeTable[child].offset(),address);
                            break;
                        default:
                            addVariable(prefix.toString(),level+1,reg,child,absolute,inhibition,offset,address);
                            break;
                    }
                    // Absolute mode uses no entry offsets, so address must move past each field by
                    // its full size. Frame-relative fields find themselves through their offsets
                    // instead.
                    if (absolute)
                    {
                        /* advance past the field, multiplied by all array dimensions */
                        size = statScopeTable[child].varSize();
                        if (statScopeTable[child].arrayType() != 0)
                        {
                            // Example: varSize 2 with bounds 1..5 gives 10, and a second dimension
                            // 0..3 then gives 40. The dimension chain is followed through
                            // nextIndex + 1 until nextIndex is 0.
                            size *= statScopeTable[child].upperbound() - statScopeTable[child].lowerbound() + 1;
                            for (int nextIndex = statScopeTable[child].nextIndex(); nextIndex != 0;
                                 nextIndex = statScopeTable[nextIndex + 1].nextIndex())
                            {
                                size *= statScopeTable[nextIndex + 1].upperbound()
                                        - statScopeTable[nextIndex + 1].lowerbound() + 1;
                            }
                        }
                        address += size;
                    }
                }
                addElement(VLRECORDTAIL,level,"End Record",child,reg,inhibition,false);
            }
        }
        catch(InternalEmachineException e)
        {
            throw e;
        }
    }

    /**
     *This method adds a pointer and the data it addresses to the variable table
     *@param name String
     *@param level int
     *@param reg int
     *@param index int
     *@param absolute boolean
     *@param inhibition int
     *@param offset int
     *@param arrayElement boolean
     *@param address int
     */
    void addAddress(String name, int level, int reg, int index, boolean absolute,
                    int inhibition, int offset, boolean arrayElement, int address) throws InternalEmachineException
    {
        StringBuffer printString = new StringBuffer();
        EmachineDataValue datum = null;
        boolean goodAddress = true;
        boolean changed = false;
        int offs;
        int target;
        int child;

        try {
            if (reg == -1)
                reg = statScopeTable[index].varReg();
            printString.append(name);
            // Array elements arrive with "a[3]" already in name, so only standalone pointers
            // append their entry name.
            if (!arrayElement)
                printString.append(statScopeTable[index].name());
            // Absolute mode zeroes both offsets and reads at address. Otherwise the pointer word
            // sits at frame base + entry offset + offset.
            if (absolute)
            {
                offs = 0;
                offset = 0;
            }
            else
            {
                address = emachine_.getVarAddress(reg,inhibition);
                if (address == -1)
                    goodAddress = false;
                else
                    goodAddress = true;
                offs = statScopeTable[index].offset();
            }
            if (goodAddress)
            {
                // The pointer word is read once. Its value is both shown in the pointer row and
                // used as the absolute base for the pointee entries.
                datum = emachine_.readData(address+offs+offset);
                changed = emachine_.checkChangeRecord(address+offs+offset);
                if (datum == null)
                    goodAddress = false;
                else
                    goodAddress = true;
            }
            if (!goodAddress)
            {
                printString.append(" is undefined");
                addElement(VLUNDEFINED,level,printString.toString(),index,reg,inhibition,changed);
                return;
            }
            // -1 is the NIL value. It is reported as a VLUNDEFINED row and not followed.
            if (datum.intDataValue() == -1)
            {
                printString.append(" is NIL");
                addElement(VLUNDEFINED,level,printString.toString(),index,reg,inhibition,changed);
                return;
            }
            target = datum.intDataValue();
            // Row order is the pointer's own value row, then a VLPOINTERHEAD marker, then the
            // pointee's fields at level + 1, then a VLPOINTERTAIL closing marker.
            addDataValue(datum,printString.toString(),level,index,reg,inhibition,VLPOINTER,changed);
            addElement(VLPOINTERHEAD,level+1,"Pointer addressed data values:",index,reg,inhibition,false);
            // The pointer entry's children describe the pointee. Each is rendered in absolute mode
            // with address target, so getVarAddress is not consulted for them, and pointer fields
            // among them recurse back into this method.
            child = statScopeTable[index].child();
            if (child != -1)
            {
                /* the addressed data is read from the pointer's target address */
                while (statScopeTable[++child].type() != 16)
                {
                    switch (statScopeTable[child].type())
                    {
                        case 3:
                            if (statScopeTable[child].arrayType() == 0)
                                addAddress("",level+1,reg,child,true,inhibition,offset,false,target);
                            else
                                addVariable("",level+1,reg,child,true,inhibition,offset,target);
                            break;
                        case 17:
                            if (statScopeTable[child].arrayType() == 0)
                                addRecord("",level+1,reg,child,true,inhibition,offset,false,target);
                            else
                                addVariable("",level+1,reg,child,true,inhibition,offset,target);
                            break;
                        default:
                            addVariable("",level+1,reg,child,true,inhibition,offset,target);
                            break;
                    }
                }
                addElement(VLPOINTERTAIL,level+1,"End pointer addressed data values",index,reg,inhibition,false);
            }
        }
        catch(InternalEmachineException e)
        {
            throw e;
        }
    }

    /**
     *This method adds a set variable to the variable table
     *@param printString String
     *@param level int
     *@param reg int
     *@param index int
     *@param inhibition int
     *@param address int
     *@param goodAddress boolean
     *@param offset int
     *@param value int
     */
    void addSetVar(String printString, int level, int reg, int index, int inhibition,
                   int address, boolean goodAddress, int offset, int value) throws InternalEmachineException
    {
        StringBuffer string = new StringBuffer();
        StringBuffer element;
        EmachineDataValue datum, word;
        int type, setAddress, varSize, indentation, wordNum, bitNum, lastBit;
        int enumIndex = 0;
        boolean comma = false;
        boolean inRange = false;
        boolean changed;

        try {
            string.append(printString);
            type = statScopeTable[index].type();
            // A bad base gives a VLUNDEFINED row with changed false and no memory read.
            if (!goodAddress)
            {
                addElement(VLUNDEFINED,level,string.toString() + " is undefined",index,reg,inhibition,false);
                return;
            }
            // Example: base 100, offset 3 and value 2 put the first set word at 105, with further
            // words at 106, 107 and so on.
            setAddress = address + (offset + value);
            datum = emachine_.readData(setAddress);
            changed = emachine_.checkChangeRecord(setAddress);
            // When the first word can't be read, the row still carries the set's own type, unlike
            // the VLUNDEFINED row for a bad address above.
            if (datum != null)
            {
                // varSize is the number of words in the set. Member numbers run on across words,
                // so bit b of word w is member w * CHARSIZE + b.
                varSize = statScopeTable[index].varSize();
                string.append(" = [");
                // indentation is the label width up to and including " = [", and it is used to
                // align continuation rows.
                indentation = string.length();
                bitNum = 0;
                // lastBit is the previous member found, or -1 before the first one. It drives
                // range detection for integer and character sets.
                lastBit = -1;
                if (type == 31)
                    enumIndex = statScopeTable[index].stringIndex();
                for (wordNum = 0; wordNum < varSize; wordNum++)
                {
                    word = emachine_.readData(setAddress + wordNum);
                    changed |= emachine_.checkChangeRecord(setAddress + wordNum);
                    /* every word holds 16 set members */
                    for (int bit = 0; bit < CHARSIZE; bit++)
                    {
                        // A member is present when the word, shifted right by bit and masked with
                        // SETMEMBERMASK, is non-zero.
                        if ((((short) word.charDataValue() >> bit) & SETMEMBERMASK) != 0)
                        {
                            element = new StringBuffer();
                            switch (type)
                            {
                                // Types 28 and 29 print integers and characters, compressing runs.
                                // Trace for members 1, 2, 3, 5: 1 is written; 2 follows 1, so ".."
                                // is written and inRange is set; 3 adds nothing; 5 breaks the run,
                                // so 3 is written, then ",5". The result is "[1..3,5]".
                                case 28:
                                case 29:
                                    /* consecutive members are shown as a range */
                                    if ((lastBit != -1) && (bitNum - lastBit == 1))
                                    {
                                        if (!inRange)
                                        {
                                            string.append("..");
                                            inRange = true;
                                        }
                                        break;
                                    }
                                    // The last member of a run is written only when a gap ends the
                                    // run, or after the loops if the run reaches the end.
                                    if (inRange)
                                    {
                                        if (type == 28)
                                            string.append(lastBit);
                                        else
                                            string.append("'" + (char) lastBit + "'");
                                    }
                                    inRange = false;
                                    if (comma)
                                        string.append(',');
                                    if (type == 28)
                                        element.append(bitNum);
                                    else
                                        element.append("'" + (char) bitNum + "'");
                                    comma = true;
                                    break;
                                // Types 30 and 31 list every member, without ranges. A boolean set
                                // names member 0 FALSE and any other TRUE, and an enumerated set
                                // reads each name from stringAt(enumIndex + member).
                                case 30:
                                case 31:
                                    if (comma)
                                        string.append(',');
                                    comma = true;
                                    if (type == 30)
                                    {
                                        if (bitNum == 0)
                                            element.append("FALSE");
                                        else
                                            element.append("TRUE");
                                    }
                                    else
                                        getEnumName(element,enumIndex,0,bitNum);
                                    break;
                                default:
                                    break;
                            }
                            // Rows are split only outside a run, once the text plus the next
                            // element would pass 190 characters. The row so far is added with the
                            // set's type, and a new one starts with indentation spaces. Any comma
                            // was already written before the split, so it ends the earlier row.
                            if (!inRange && (string.length() + element.length() > 190))
                            {
                                /* continue on a new, indented row */
                                addElement(type,level,string.toString(),index,reg,inhibition,changed);
                                string = new StringBuffer();
                                for (int k = 0; k < indentation; k++)
                                    string.append(' ');
                            }
                            string.append(element.toString());
                            lastBit = bitNum;
                        }
                        bitNum++;
                    }
                }
                // Closes a run that reaches the last member; for example, members 4 and 5 end as
                // "4..5".
                if (inRange)
                {
                    if (type == 28)
                        string.append(lastBit);
                    else
                        string.append("'" + (char) lastBit + "'");
                }
                string.append(']');
            }
            else
                string.append(" is undefined");
            // The final row, like any split rows before it, carries the set entry's symbol type as
            // its row type. Its change flag is ORed over all the words read.
            addElement(type,level,string.toString(),index,reg,inhibition,changed);
        }
        catch(InternalEmachineException e)
        {
            throw e;
        }
    }


    
    
    
/*
 *     variables
 */
    /**
     *This Vector represents the actual variable table
     */
    private Vector varList = new Vector();
    /**
     * Symbol entries, indexed by symbol number. Child lists end at an entry of type 16, and
     * nextIndex + 1 locates an array's next dimension.
     */
    private StaticScopeTable statScopeTable[];
    /**
     * The source of memory reads, change records, frame base addresses, the string table and the
     * dynamic levels walked by buildVarlist.
     */
    private Emachine emachine_;

}

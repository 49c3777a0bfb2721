/*
 * Parses the code section of an object file into EmachineInstruction objects and prints them back
 * as text. readCode loops over the expected instruction count. For each instruction it reads an
 * opcode with matchOpcode, then lets parseOperands read a critical flag, commas, type letters and
 * a data, label or scope operand, as the opcode's group demands. The helpers share three fields:
 * objfile, the instruction being built, and instrNum, which appears in each error message;
 * readCode must set these before any helper runs. printInstructions goes the other way: it loads
 * each stored instruction into the same field and has the convert methods print opcode, flag and
 * operands in the same grouping. A malformed token ends the work with an InvalidFileException.
 */
package objfile;

import emachine.EmachineConstants;
import emachine.EmachineInstruction;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Implementing the constants interfaces lets the compress-mode constants be used here without
 * qualification.
 */
public class CodeSection implements EmachineConstants, ObjfileConstants {

    /**
     * The instruction being filled by the parse helpers or read by the convert helpers; readCode
     * and printInstructions each replace it before use.
     */
    private EmachineInstruction instruction;
    /**
     * Zero-based index of the instruction being parsed; besides driving the loop in readCode it
     * only labels error messages.
     */
    private int instrNum;
    /**
     * Token source for every parse helper; it is set by readCode, so those helpers cannot run
     * before it.
     */
    private Objfile objfile;
    
    public CodeSection() {
    }
    
    /**
     * Reads exactly codeCount instructions in file order and returns them in an array of that
     * length; a codeCount of 0 gives an empty array. The first bad token stops the loop and the
     * exception propagates, so no partly filled array is ever returned.
     */
    public EmachineInstruction[] readCode(Objfile objfile, int codeCount) 
            throws InvalidFileException, IOException {
        EmachineInstruction [] code = new EmachineInstruction[codeCount];
        this.objfile = objfile;
        
        try {
            for (instrNum = 0; 
                         instrNum < codeCount; instrNum++) {
                // In uncompressed mode skipCountInfo is called before each instruction's opcode;
                // other modes go straight to the opcode.
                if (objfile.getCompressMode() == EMOBJ_UNCOMPRESSED) {
                    objfile.skipCountInfo();
                }
                // A fresh object is needed for each instruction because the array keeps the
                // reference; reusing one object would make every slot point to the same
                // instruction.
                instruction = new EmachineInstruction();
                // Order matters: parseOperands dispatches on the opcode that matchOpcode has just
                // stored.
                matchOpcode();
                parseOperands();
                // Successfully created instruction; 
                // put instruction in array
                code[instrNum] = instruction;
            }
        }
      
        catch (InvalidFileException e) { throw e; } 
        catch (IOException e) { throw e; }

        return code;
    }

    /**
     * In uncompressed mode the opcode is a mnemonic word mapped through OpcodeText.opcodeValue; in
     * compressed ASCII mode it is read as a bare integer. Any other mode reads nothing and leaves
     * the opcode as the new instruction holds it.
     */
    private void matchOpcode() throws InvalidFileException, IOException {
        String tok;  // Generic token

        switch (objfile.getCompressMode()) {
        case EMOBJ_UNCOMPRESSED:
            try {
                tok = objfile.getWordToken();
                instruction.opcode(OpcodeText.opcodeValue(tok));
            }
            catch (InvalidFileException e) { throw e; }
            catch (IOException e) { throw e; }
            break;
        case EMOBJ_COMPRESSED_ASCII:
            try {
                instruction.opcode(objfile.getIntegerToken());
            }
            catch (InvalidFileException e) { throw e; }
            catch (IOException e) { throw e; }
            break;
        default:
            break;
        }
    }
    
    /**
     * Reads the critical flag that follows the opcode: 'c' stores mode 0 and 'n' stores mode 1,
     * which convertCFlag prints back as " c" and " n". Any other character is rejected with the
     * instruction number.
     */
    private void matchCFlag() throws InvalidFileException, IOException {
        try {
            switch(objfile.getCharacterToken(true)) {
            case 'c':
                instruction.mode(0);
                break;
            case 'n':
                instruction.mode(1);
                break;
            default:
                throw new InvalidFileException(
                        "Error in CODESECTION: Critical flag missing in " + 
                        "instruction number " + instrNum);
            }
        }
        catch (InvalidFileException e) { throw e; }
        catch (IOException e) { throw e; }
    }
        
    /**
     * Consumes the separator between operands; anything other than a comma fails.
     */
    private void matchComma() throws InvalidFileException, IOException {
        try {
            if (objfile.getCharacterToken(false) != ',') {
                throw new InvalidFileException(
                        "Error in CODESECTION: Comma missing in " +
                        "instruction number " + instrNum);
            }
        }
        catch (InvalidFileException e) { throw e; }
        catch (IOException e) { throw e; }
    }
        
    /**
     * Chooses the operand layout by opcode; every layout starts with the critical flag and
     * separates later fields with commas. An opcode that is not listed reads no operands at all,
     * so its flag and anything after it are left for the next read. The groups here must match
     * those in convertOperands, or printing will read fields that were never set.
     */
    private void parseOperands() throws InvalidFileException, IOException {
        int firstType;
        
        try {
            switch(instruction.opcode()) {
            // Flag, type letter and data operand, in that order.
            case 0:
            case 41:
                matchCFlag();
                matchComma();
                matchType();
                matchComma();
                matchData();
                break;
            case 1:
            case 2:
            case 6:
                matchCFlag();
                matchComma();
                matchType();
                matchComma();
                matchData();
                break;
            // Flag only, with no comma after it.
            case 3:
            case 4:
            case 31:
            case 38:
            case 40:
            case 45:
            case 52:
                matchCFlag();
                break;
            // Flag and data with no type letter; the fixed type 1 lets convertConstant print a
            // constant operand here as an integer.
            case 5:
            case 32:
            case 33:
            case 44:
                matchCFlag();
                matchComma();
                matchData();
                instruction.type(1); // Dummy for printing
                break;
            // Flag and a dynamic-scope word such as DS2; addrMode and type are set even though
            // convertScope reads only the number.
            case 39:
                matchCFlag();
                matchComma();
                matchScope();
                instruction.addrMode(1);
                instruction.type(1); // Dummy for printing
                break;
            // Parsed like the groups above, but convertOperands prints the data of these opcodes
            // as if their type were integer.
            case 16:
            case 17:
            case 42:
            case 43:
                matchCFlag();
                matchComma();
                matchType();
                matchComma();
                matchData();
                break;
            // Flag and a jump label such as L7, whose number becomes the data.
            case 20:
            case 21:
            case 22:
            case 23:
            case 30:
                matchCFlag();
                matchComma();
                matchLabel();
                instruction.addrMode(1);
                instruction.type(1);
                break;
            // Flag and a type letter only, with no data operand.
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                matchCFlag();
                matchComma();
                matchType();
                break;
            // Flag and two type letters, both kept in the one type field.
            case 19:
                matchCFlag();
                matchComma();
                matchType();
                matchComma();
                // matchType overwrites the type field, so the first letter must be saved before
                // the second is read.
                firstType = instruction.type();
                matchType();
                // The first type goes in the high nibble and the second in the low one; type codes
                // run from 0 to 4, so the two never overlap. For "R, C" this gives (2<<4)|4 = 36.
                instruction.type((firstType<<4)|instruction.type());
                break;
            // Flag and data with no type; the addrMode is then forced to 2, replacing whatever
            // matchData chose, and convertOperands prints these opcodes as mode 2 as well.
            case 34:
            case 35:
            case 36:
            case 37:
                matchCFlag();
                matchComma();
                matchData();
                instruction.addrMode(2);
                instruction.type(1); // Dummy for printing
                break;
            default:
                break;
            }
        }
        catch (InvalidFileException e) { throw e; }
        catch (IOException e) { throw e; }
    }
    
    /**
     * Maps the type letter to its code: B=0, I=1, R=2, A=3, C=4; convertType prints the same
     * letters back. These codes fit in four bits, which the packing for opcode 19 relies on.
     */
    private void matchType() throws InvalidFileException, IOException {
        try {
            switch(objfile.getCharacterToken(false)) {
            case 'I':
                instruction.type(1);
                break;
            case 'R':
                instruction.type(2);
                break;
            case 'B':
                instruction.type(0);
                break;
            case 'A':
                instruction.type(3);
                break;
            case 'C':
                instruction.type(4);
                break;
            default:
                throw new InvalidFileException(
                        "Error in CODESECTION: Data type missing in " + 
                        "instruction number " + instrNum);
            }
        }
        catch (InvalidFileException e) { throw e; }
        catch (IOException e) { throw e; }
    }
        
    /**
     * Accepts a word of the form L<number> and stores the number as data, so "L12" gives 12. An
     * empty word fails at charAt, and a bare "L" or non-digits fail in the Integer parse; all are
     * reported as a missing label. A negative number such as "L-3" parses here and is only
     * rejected when convertLabel prints it.
     */
    private void matchLabel() throws InvalidFileException, IOException {
        Integer labelNum;
        String temp;

        try {
            temp = objfile.getWordToken();
            if (temp.charAt(0) == 'L') {
                labelNum = new Integer(temp.substring(1));
                instruction.data(labelNum.intValue());
            } 
            else {
                throw new InvalidFileException(
                        "Error in CODESECTION: Label value missing in " + 
                        "instruction number " + instrNum);
            }
        }
        catch (IOException e) { throw e; }
        catch (StringIndexOutOfBoundsException e) {
            throw new InvalidFileException(
                    "Error in CODESECTION: Label value missing in " + 
                    "instruction number " + instrNum);
        }
        catch (NumberFormatException e) {
            throw new InvalidFileException(
                    "Error in CODESECTION: Label value missing in " + 
                    "instruction number " + instrNum);
        }
    }
    
    /**
     * Accepts a word of the form DS<number>, so "DS4" stores 4. A word shorter than two characters
     * makes substring throw, and that is turned into the same missing-scope error as a wrong
     * prefix or a bad number.
     */
    private void matchScope() throws InvalidFileException, IOException {
        Integer scopeNum;
        String temp;

        try {
            temp = objfile.getWordToken();
            if (temp.substring(0,2).compareTo("DS") == 0) {
                scopeNum = new Integer(temp.substring(2));
                instruction.data(scopeNum.intValue());
            } 
            else {
                throw new InvalidFileException(
                        "Error in CODESECTION: " +   
                        "Dynamic scope value missing in " + 
                        "instruction number " + instrNum);
            }
        }
        catch (IOException e) { throw e; }
        catch (StringIndexOutOfBoundsException e) {
            throw new InvalidFileException(
                    "Error in CODESECTION: " + 
                    "Dynamic scope value missing in " + 
                    "instruction number " + instrNum);
        }
        catch (NumberFormatException e) {
            throw new InvalidFileException(
                    "Error in CODESECTION: " +  
                    "Dynamic scope value missing in " + 
                    "instruction number " + instrNum);
        }
    }
    
    /**
     * Reads one data token and dispatches on its kind letter. The letter sits at index 0, or at
     * index 1 when the token opens with a parenthesis, so "V3" and "(V3)" both reach
     * matchVariable. Each branch receives the whole token, parenthesis included. An empty token
     * fails at charAt and is reported as missing data.
     */
    private void matchData() throws InvalidFileException, IOException {
        int leadIndex = 0;
        String temp;

        try {
            temp = objfile.getDataToken();
            if (temp.charAt(0) == '(')
                leadIndex = 1;
            switch(temp.charAt(leadIndex)) {
            case 'A':
                matchAddress(temp);
                break;
            case 'C':
                matchConstant(temp);
                // Overrides the mode that matchConstant just set, so every constant leaves here
                // with addrMode 1; convertConstant then picks the format from the instruction's
                // type, not from the constant's own letter.
                instruction.addrMode(1);
                break;
            case 'V':
                matchVariable(temp);
                break;
            default:
                throw new InvalidFileException(
                        "Error in CODESECTION: Data value missing in " + 
                        "instruction number " + instrNum);
            }
        }
        catch (InvalidFileException e) { throw e; }
        catch (IOException e) { throw e; }
        catch (StringIndexOutOfBoundsException e) {
            throw new InvalidFileException(
                    "Error in CODESECTION: Data value missing in " + 
                    "instruction number " + instrNum);
        }
    }
        
    /**
     * Handles direct operands V<n>, optionally followed by [IR] or {IR}, and indirect operands
     * (V<n>). The register number becomes the data, and the form picks the addrMode: V5 gives 2,
     * V5[IR] gives 10, V5{IR} gives 18 and (V5) gives 34. Each parse failure, including an empty
     * number, is reported as a missing register number.
     */
    private void matchVariable(String dataString) 
            throws InvalidFileException {
        StringTokenizer scanner;
        Integer intVal;
        String tWord;

        try {
            if (dataString.charAt(0) == 'V') {    // Direct
                // The digits end at a space, brace or bracket; because delimiters are returned,
                // the opening bracket is kept as the start of the suffix.
                scanner = new StringTokenizer(dataString.substring(1), " {[", true);
                intVal = new Integer(scanner.nextToken());
                instruction.data(intVal.intValue());
                if (scanner.hasMoreTokens()) {
                    // Switching the delimiters to whitespace makes the rest, such as "[IR]", come
                    // back as one token that can be compared whole.
                    tWord = scanner.nextToken(" \t\n\r");
                    if (tWord.compareTo("[IR]") == 0) {
                        instruction.addrMode(10);
                    } 
                    else if (tWord.compareTo("{IR}") == 0) {
                        instruction.addrMode(18);
                    } 
                    else  {
                        throw new InvalidFileException(
                                "Error in CODESECTION: Variable " + 
                                "register number missing in " + 
                                "instruction number " + instrNum);
                    }
                } 
                else instruction.addrMode(2);
            }
            else {    // Indirect
                // Skips the "(V" prefix. For "(V7)" this yields "7" and then ")". For "(V7" there
                // is no second token, and for "(V7)x" it is not ")"; both raise the error below.
                scanner = new StringTokenizer(dataString.substring(2), " )", true);
                intVal = new Integer(scanner.nextToken());
                instruction.data(intVal.intValue());
                if (scanner.hasMoreTokens()) {
                    tWord = scanner.nextToken(" \t\n\r");
                    if (tWord.compareTo(")") == 0) {
                        instruction.addrMode(34);
                    }
                    else {
                        throw new InvalidFileException(
                                "Error in CODESECTION: Variable " + 
                                "register number missing in " + 
                                "instruction number " + instrNum);
                    }
                }
                else {
                    throw new InvalidFileException(
                            "Error in CODESECTION: Variable " + 
                            "register number missing in " + 
                            "instruction number " + instrNum);
                }
            }
        }
        catch (StringIndexOutOfBoundsException e) {
            throw new InvalidFileException(
                    "Error in CODESECTION: Variable " + 
                    "register number missing in " + 
                    "instruction number " + instrNum);
        }
        catch (NoSuchElementException e) {
            throw new InvalidFileException(
                    "Error in CODESECTION: Variable " + 
                    "register number missing in " + 
                    "instruction number " + instrNum);
        }
        catch (NumberFormatException e) {
            throw new InvalidFileException(
                    "Error in CODESECTION: Variable " + 
                    "register number missing in " + 
                    "instruction number " + instrNum);
        }
    }
        
    /**
     * Accepts only three exact spellings. The mode values share bits with the variable forms: 4
     * marks an address operand, 2 a variable, 8 the [IR] suffix, 16 the {IR} suffix and 32
     * parentheses. So A[IR] is 4+8 = 12, (A) is 4+32 = 36, and V5[IR] is 2+8 = 10. convertData
     * tests these bits to choose a printer.
     */
    private void matchAddress(String dataString)
            throws InvalidFileException {
        if (dataString.compareTo("(A)") == 0) {
            instruction.addrMode(36);
        } 
        else if (dataString.compareTo("A[IR]") == 0) {
            instruction.addrMode(12);
        } 
        else if (dataString.compareTo("A{IR}") == 0) {
            instruction.addrMode(20);
        } 
        else  {
            throw new InvalidFileException(
                    "Error in CODESECTION: Invalid address " + 
                    "operand in instruction number " + instrNum);
        }
    }

    /**
     * Reads the constant's kind from the character at index 1 and stores its value: "CI42" gives
     * int 42, "CR1.5" gives float 1.5, "CB-TRUE" and "CB-FALSE" give the booleans, "CA7" gives
     * address 7 and "CA-NULL" gives -1. The addrMode set in each branch is replaced by 1 once
     * matchData resumes. Any other kind letter stores nothing and raises no error.
     */
    private void matchConstant(String dataString) 
            throws InvalidFileException, IOException {
        Integer intVal;
        Float floatVal;

        try {
            switch(dataString.charAt(1)) {
            case 'I':
                instruction.addrMode(1);
                intVal = new Integer(dataString.substring(2));
                instruction.data(intVal.intValue());
                break;
            case 'R':
                instruction.addrMode(2);
                floatVal = new Float(dataString.substring(2));
                instruction.data(floatVal.floatValue());
                break;
            case 'B':
                instruction.addrMode(0);
                if (dataString.compareTo("CB-FALSE") == 0) {
                    instruction.data(false);
                } 
                else if (dataString.compareTo("CB-TRUE") == 0) {
                    instruction.data(true);
                } 
                else {
                    throw new InvalidFileException(
                            "Error in CODESECTION: Invalid " + 
                            "boolean value in instruction number " + 
                            instrNum);
                }
                break;
            case 'C':
                instruction.addrMode(4);
                // For a character constant the value is not taken from dataString; a further
                // character token is read from the object file.
                instruction.data(objfile.getCharacterToken());
                break;
            case 'A':
                instruction.addrMode(3);
                if (dataString.substring(2).compareTo("-NULL") == 0) {
                    // -1 stands for the null address; convertConstant prints it back as CA-NULL.
                    instruction.data(-1);
                }
                else {
                    intVal = new Integer(dataString.substring(2));
                    instruction.data(intVal.intValue());
                }
                break;
            default:
                break;
            }
        }
        catch (StringIndexOutOfBoundsException e) {
            throw new InvalidFileException(
                    "Error in CODESECTION: Invalid constant " + 
                    "value (SIe) in instruction number " + instrNum);
        }
        catch (NumberFormatException e) {
            throw new InvalidFileException(
                    "Error in CODESECTION: Invalid constant " + 
                    "value (NFe) in instruction number " + instrNum);
        }
        catch (InvalidFileException e) {
            throw new InvalidFileException("Error in CODESECTION: " + e + 
                    " at instruction number " + instrNum);
        }
        catch (IOException e) { throw e; }
    }
        
    /**
     * Prints the first fileCodeCount instructions, one line each: the index, a colon, the opcode
     * mnemonic, the critical flag and the operands. fileCodeCount must not exceed code.length. The
     * first invalid field stops the listing with the exception, after that line's text so far and
     * a placeholder have been printed.
     */
    public void printInstructions(int fileCodeCount,
            EmachineInstruction [] code) throws InvalidFileException {
        try {
            for (int i = 0; i < fileCodeCount; i++) {
                PrintFormattedText.printInt(i, 6);
                PrintFormattedText.printString(": ", 2);
                // The convert methods read the instruction field, so it must be set before they
                // run; this replaces whatever readCode last left there.
                instruction = code[i];
                convertOpcode(0);
                convertCFlag();
                convertOperands(0);
                System.out.println();
            }
        }
        catch (InvalidFileException e) { throw e; }
    }
        
    /**
     * With compFlag 1 it prints the numeric opcode and rejects values outside 0 to numOpcodes-1;
     * any other compFlag prints the mnemonic from OpcodeText in a width of 10.
     */
    private void convertOpcode(int compFlag) throws InvalidFileException {
        int opcode;
        
        try {
            opcode = instruction.opcode();
            switch (compFlag) {
            case 1:
                if (opcode >= 0 && opcode < OpcodeText.numOpcodes()) {
                    PrintFormattedText.printInt(opcode, 1);
                }
                else {
                    PrintFormattedText.printString("????", 10);
                    throw new InvalidFileException(
                            "Invalid opcode");
                }
                break;
            default:
                PrintFormattedText.printString(OpcodeText.opcodeText(opcode),
                        10);
                break;
            }
        }
        catch (InvalidFileException e) { 
            // Puts a placeholder in the opcode column before passing the error on.
            PrintFormattedText.printString("????", 10);
            throw e;
        }
    }
        
    private void convertCFlag() throws InvalidFileException {
        switch (instruction.mode()) {
            case 0:
                PrintFormattedText.printString(" c", 2);
                break;
            case 1:
                PrintFormattedText.printString(" n", 2);
                break;
            default:
                PrintFormattedText.printString("??", 2);
                throw new InvalidFileException("Invalid critical flag");
            }
    }
        
    /**
     * Mirrors parseOperands group by group, printing each field that was read; an opcode listed in
     * neither method prints no operands.
     */
    private void convertOperands(int compFlag)
            throws InvalidFileException {
        
        try {
            switch (instruction.opcode()) {
            case 0:
            case 41:
                convertType(instruction.type(), compFlag);
                convertData(instruction.addrMode(), 
                            instruction.type(), compFlag);
                break;
            case 1:
            case 2:
            case 6:
                convertType(instruction.type(), compFlag);
                convertData(instruction.addrMode(), 
                            instruction.type(), compFlag);
                break;
            case 3:
            case 4:
            case 31:
            case 38:
            case 40:
            case 45:
            case 52:
                break;
            case 5:
            case 32:
            case 33:
            case 44:
                convertData(instruction.addrMode(), 
                            instruction.type(), compFlag);
                break;
            case 39:
                convertScope(compFlag);
                break;
            case 16:
            case 17:
            case 42:
            case 43:
                convertType(instruction.type(), compFlag);
                // Passing type 1 instead of the stored type means a constant operand here is
                // printed as CI with its integer data.
                convertData(instruction.addrMode(), 1, compFlag);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 30:
                convertLabel(compFlag);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
                convertType(instruction.type(), compFlag);
                break;
            case 19:
                // Unpacks the two nibbles packed in parseOperands, first type first. For example,
                // 18 prints ", I, R".
                convertType(instruction.type()>>4 & 0xF, compFlag);
                convertType(instruction.type() & 0xF, compFlag);
                break;
            case 34:
            case 35:
            case 36:
            case 37:
                // Mode 2 matches what parseOperands forced for these opcodes, so the data prints
                // as a plain V<n>.
                convertData(2, instruction.type(), compFlag);
                break;
            default:
                break;
            }
        }
        catch (InvalidFileException e) { throw e; }
    }

    /**
     * Dispatches on the low mode bits, testing the variable bit before the constant bit and the
     * address bit. For example, 18 has bit 2 set and goes to convertVariable, while 20 has only
     * bit 4 of the three and goes to convertAddress. A mode with none of the three, such as 0, is
     * rejected.
     */
    private void convertData(int addrMode, int type, int compFlag)
            throws InvalidFileException {
        if ((addrMode & 2) != 0)
            convertVariable(addrMode, compFlag);
        else if ((addrMode & 1) != 0)
            convertConstant(type, compFlag);
        else if ((addrMode & 4) != 0)
            convertAddress(addrMode, compFlag);
        else throw new InvalidFileException("UNKNOWN DATA ADDRESSING MODE");
    }

    /**
     * Each convert helper starts with a separator: a single space when compFlag is 1, and a comma
     * and space otherwise. Only the three address modes accepted by matchAddress can be printed.
     */
    private void convertAddress(int addrMode, int compFlag)
            throws InvalidFileException {
        switch (compFlag) {
        case 1:
            PrintFormattedText.printString(" ", 1);
            break;
        default:
            PrintFormattedText.printString(", ", 2);
            break;
        }
        switch(addrMode) {
        case 36:
            PrintFormattedText.printString("(A)", 3);
            break;
        case 12:
            PrintFormattedText.printString("A[IR]", 5);
            break;
        case 20:
            PrintFormattedText.printString("A{IR}", 5);
            break;
        default:
            throw new InvalidFileException(
                    "UNKNOWN ADDRESS REGISTER ADDRESSING MODE");
        }           
    }

    /**
     * The format follows the instruction's type code, not the letter the constant was written
     * with, and each case reads the matching typed accessor.
     */
    private void convertConstant(int type, int compFlag)
            throws InvalidFileException {
        switch (compFlag) {
        case 1:
            PrintFormattedText.printString(" ", 1);
            break;
        default:
            PrintFormattedText.printString(", ", 2);
            break;
        }
        switch(type) {
        case 1:
            PrintFormattedText.printString("CI", 2);
                    PrintFormattedText.printInt(instruction.intData(), 1);
            break;
        case 2:
            PrintFormattedText.printString("CR", 2);
            PrintFormattedText.printFloat(instruction.floatData(), 1);
            break;
        case 0:
            if (!instruction.boolData()) {
                PrintFormattedText.printString("CB-FALSE", 8);
            }
            else {
                PrintFormattedText.printString("CB-TRUE", 7);
            }
            break;
        case 4:
                    PrintFormattedText.printString("CC'", 3);
                    PrintFormattedText.printString(
                            (new Character(instruction.charData())).toString(),
                            1);
                    PrintFormattedText.printString("'", 1);
            break;
        case 3:
            // -1 is the value matchConstant stores for CA-NULL.
            if (instruction.intData() == -1) {
                PrintFormattedText.printString("CA-NULL", 7);
            }
            else {
                PrintFormattedText.printString("CA", 2);
                PrintFormattedText.printInt(instruction.intData(), 1);
            }
            break;
        default:
            PrintFormattedText.printString("???", 3);
            throw new InvalidFileException("UNKNOWN CONSTANT DATA TYPE");
        }
    }

    /**
     * Prints the register number in the form its mode denotes: 2 as V5, 34 as (V5), 10 as V5[IR]
     * and 18 as V5{IR}.
     */
    private void convertVariable (int addrMode, int compFlag)
            throws InvalidFileException {
        switch (compFlag) {
        case 1:
            PrintFormattedText.printString(" ", 1);
            break;
        default:
            PrintFormattedText.printString(", ", 2);
            break;
        }
        switch(addrMode) {
        case 2:
            PrintFormattedText.printString("V", 1);
                    PrintFormattedText.printInt(instruction.intData(), 1);
            break;
        case 34:
            PrintFormattedText.printString("(V", 2);
                    PrintFormattedText.printInt(instruction.intData(), 1);
                    PrintFormattedText.printString(")", 1);
            break;
        case 10:
            PrintFormattedText.printString("V", 1);
                    PrintFormattedText.printInt(instruction.intData(), 1);
                    PrintFormattedText.printString("[IR]", 4);
            break;
        case 18:
            PrintFormattedText.printString("V", 1);
                    PrintFormattedText.printInt(instruction.intData(), 1);
                    PrintFormattedText.printString("{IR}", 4);
            break;
        default:
            PrintFormattedText.printString("V???", 4);
            throw new InvalidFileException(
                    "UNKNOWN VARIABLE REGISTER ADDRESSING MODE");
        }
        // The sign is checked after printing, so a negative register number shows in the output
        // before the exception.
        if (instruction.intData() < 0) {
            throw new InvalidFileException("NEGATIVE VARIABLE REGISTER NUMBER");
        }
    }

    private void convertLabel(int compFlag)
            throws InvalidFileException {
        switch (compFlag) {
        case 1:
            PrintFormattedText.printString(" ", 1);
            break;
        default:
            PrintFormattedText.printString(", ", 2);
            break;
        }
        // Unlike convertVariable, this checks the sign before the label is printed.
        if (instruction.intData() < 0) {
            throw new InvalidFileException("NEGATIVE LABEL NUMBER");
        }
        PrintFormattedText.printString("L", 1);
            PrintFormattedText.printInt(instruction.intData(), 1);
    }

    /**
     * Prints the scope as DS<n>; a negative number is rejected once only the separator has been
     * printed.
     */
    private void convertScope(int compFlag)
            throws InvalidFileException {
        switch (compFlag) {
        case 1:
            PrintFormattedText.printString(" ", 1);
            break;
        default:
            PrintFormattedText.printString(", ", 2);
            break;
        }
        if (instruction.intData() < 0) {
            throw new InvalidFileException("NEGATIVE DYNAMIC SCOPE NUMBER");
        }
        PrintFormattedText.printString("DS", 2);
            PrintFormattedText.printInt(instruction.intData(), 1);
    }

    /**
     * Prints the letter for a type code, the reverse of matchType; any code outside 0 to 4 prints
     * ?? and fails.
     */
    private void convertType(int type, int compFlag)
            throws InvalidFileException {
        switch (compFlag) {
        case 1:
            PrintFormattedText.printString(" ", 1);
            break;
        default:
            PrintFormattedText.printString(", ", 2);
            break;
        }
        switch(type) {
        case 1:
            PrintFormattedText.printString("I", 1);
            break;
        case 2:
            PrintFormattedText.printString("R", 1);
            break;
        case 0:
            PrintFormattedText.printString("B", 1);
            break;
        case 4:
            PrintFormattedText.printString("C", 1);
            break;
        case 3:
            PrintFormattedText.printString("A", 1);
            break;
        default:
            PrintFormattedText.printString("??", 2);
            throw new InvalidFileException("UNKNOWN DATA TYPE");
        }           
    }
} // end Class

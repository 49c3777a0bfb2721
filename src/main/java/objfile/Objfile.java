package objfile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.URL;

/**
 * Reads an emachine object file: a text marker line, a [HEADERSECTION] giving the compression
 * mode, then sections announced by readSectionHeader and consumed by the *Section readers. Tokens
 * and whole lines are both read from the same BufferedReader.
 */
public class Objfile implements ObjfileConstants, AutoCloseable {
   private BufferedReader codeFile; //stream for emachine object file
   private StreamTokenizer tokenCodeFile; //parses the object file
   private int compressMode;

   /**
    * fileName wins when it is non-null; url is opened only when fileName is null. Any failure to
    * open becomes an InvalidFileException.
    */
   public Objfile(String fileName,  //throws InvalidFileException, IOException;
                                 //also thrown by methods called by this method
                  URL url) throws InvalidFileException, IOException {
      try {
           //Initialize the BufferedReader
           if (fileName != null) {
              codeFile = new BufferedReader(new FileReader(fileName));
           }
           else {
              codeFile = new BufferedReader(new InputStreamReader(url.openStream()));
           }
      }
      catch (IOException codeFileErr){ throw new InvalidFileException("Cannot open URL"); }

      try {
           tokenCodeFile = new StreamTokenizer(codeFile); //Creates the StreamTokenizer
           /*  Settings for the StreamTokenizer
               Characters 40 through 125 are made word characters, so
               characters like '+' and '[' become part of words.
               ',' is made ordinary so the tokenizer returns it as its
               own token; ':' is made ordinary in skipCountInfo.
               Note: _ is a word character, so it is part of opcode names
           */
           tokenCodeFile.wordChars(40, 125);
           // Bytes 0 to 32, newlines included, separate tokens, so an entry's numbers may span
           // lines.
           tokenCodeFile.whitespaceChars(0,32);
           // This must follow wordChars, because ',' (44) lies inside 40 to 125 and would
           // otherwise become part of words.
           tokenCodeFile.ordinaryChar(','); //set , so tokenizer returns token for it
           // This is read as a raw line before any token, so the whole first line must equal the
           // marker exactly, case included.
           String strHolder = getInputLine();
           if ("EMACHINE OBJECT FILE".equals(strHolder))
              throw new InvalidFileException("Non-Java Emachine object file");
           else if (!"JAVA EMACHINE OBJECT FILE".equals(strHolder))
              throw new InvalidFileException("Invalid object file");
           strHolder = getWordToken();
           if (strHolder.compareTo("[HEADERSECTION]") != 0)
              throw new InvalidFileException("Object file missing header section");
           // Only 0 and 1 are accepted. In mode 0 each section entry is prefixed by 'count :'.
           compressMode = getIntegerToken();
           if ((compressMode != EMOBJ_UNCOMPRESSED) && (compressMode != EMOBJ_COMPRESSED_ASCII))
              throw new InvalidFileException("Invalid compression option in HEADERSECTION");
        }
        // The file is closed before an invalid header or a read error is passed on.
        catch (InvalidFileException | IOException codeFileErr) //from getXXX() methods
        {codeFile.close(); throw codeFileErr;}
   }

   /** Closes the object file. */
   public void close() throws IOException
   {
      codeFile.close();
   }

   //method for reading an integer token
   int getIntegerToken() throws InvalidFileException, IOException
   {
      try {
           // Digits, '.' and '-' still parse as numbers even though they lie in the word range,
           // because the tokenizer checks numeric characters first.
           if (tokenCodeFile.nextToken() != StreamTokenizer.TT_NUMBER)
              throw new InvalidFileException("Error in object file; Number expected");
        }
        catch (IOException codeFileErr) {throw codeFileErr; }
        // nval is a double, and the cast truncates toward zero: 3.9 gives 3 and -2.5 gives -2.
        return (int)tokenCodeFile.nval;
   }

   /**
    * Expects a single-quoted token (39 is the quote character) holding exactly one character, e.g.
    * 'x'.
    */
   char getCharacterToken() throws InvalidFileException, IOException
   {
      try {
            if (tokenCodeFile.nextToken() != 39)
               throw new InvalidFileException("Error in object file; String delimeter expected");
            if (tokenCodeFile.sval.length() != 1)
               throw new InvalidFileException("Error in object file; Single character expected");
        }
        catch (IOException codeFileErr) {throw codeFileErr;}
        return tokenCodeFile.sval.charAt(0);
   }

   //Return next token as char, optionally making upper case lower
   char getCharacterToken( boolean lowerCaseFilter ) throws InvalidFileException, IOException
   {
      char charToken;
      // Lower-casing affects only word tokens. It is switched back off before returning.
      tokenCodeFile.lowerCaseMode( lowerCaseFilter );
      try {
            int token = tokenCodeFile.nextToken();
            // ',' is an ordinary character, so it comes back as its own code rather than as a
            // word.
            if ( token == ',' )
                 charToken = (char) token;
            else if ( (token == StreamTokenizer.TT_WORD) && (tokenCodeFile.sval.length() == 1) )
                 charToken = tokenCodeFile.sval.charAt(0);
            else
                throw new InvalidFileException("Error in object file; Character expected");
        }
        catch (IOException codeFileErr) { throw codeFileErr; }
        tokenCodeFile.lowerCaseMode( false );
        return charToken;
   }

   //Returns the next word token, or null at end of file
   String getWordToken() throws InvalidFileException, IOException
   {
      boolean eofFlag = false;
      try {
            int token = tokenCodeFile.nextToken();
            if ( token == StreamTokenizer.TT_EOF )
                 eofFlag = true;
            else if ( token != StreamTokenizer.TT_WORD )
                 throw new InvalidFileException("Error in object file; Word expected");
        }
        catch (IOException codeFileErr) {throw codeFileErr;} //from nextToken
        // null signals end of file, and readSectionHeader maps it to EOFCODEFILE.
        if (eofFlag) return null;
        return tokenCodeFile.sval;
   }

   /**
    * Like getWordToken, except that end of file here is an error.
    */
   String getDataToken() throws InvalidFileException, IOException
   {
      try {
            int token = tokenCodeFile.nextToken();
            if ( token == StreamTokenizer.TT_EOF )
                throw new InvalidFileException("Unexpected EOF encountered in object file");
            else if ( token != StreamTokenizer.TT_WORD )
                throw new InvalidFileException("Error in object file; E-Code data expected");
        }
        catch (IOException codeFileErr) {throw codeFileErr;} //from nextToken
        return tokenCodeFile.sval;
   }

   int getCompressMode() {
     return compressMode;
   }

   //Skips the count and the following ':' of an entry in uncompressed section data
   void skipCountInfo() throws InvalidFileException, IOException {
      getIntegerToken();      // count
      // ':' lies in the word range 40 to 125, so it is made ordinary to come back as its own
      // token. The count read before it is discarded.
      tokenCodeFile.ordinaryChar(':');
      try {
           if (tokenCodeFile.nextToken() != ':')  //skip :
              throw new InvalidFileException("Error in object file; : expected");
        }
        catch (IOException codeFileErr) {throw codeFileErr;}
      tokenCodeFile.ordinaryChar(',');
   }

   /**
    * Consumes the rest of the current line only if that rest is empty. Otherwise it resets, so the
    * next read still sees that line's text.
    */
   void skipEOL() throws IOException
   {
    try {
         // reset() fails if more than 256 characters are read past this mark.
         codeFile.mark(256);    //Note: maximum line length
         String inputLine = codeFile.readLine();
         // null: the header line ends the file, so there is no EOL left to skip.
         if (inputLine == null || inputLine.length() <= 0) return;
         else codeFile.reset(); //reset to marked location before EOL
       }
       catch (IOException codeFileErr) {throw codeFileErr;}
   }

   /**
    * Reads straight from the reader, so the tokenizer settings do not apply. Returns the line
    * without its terminator, or null at end of file.
    */
   String getInputLine() throws IOException
   {
      try {
           return codeFile.readLine();
        }
        catch (IOException codeFileErr) {throw codeFileErr;}
   }

   public SectionHeader readSectionHeader()
        throws InvalidFileException, IOException {
      String strHolder;
      SectionHeader sectionHeader = new SectionHeader();

      try {
           strHolder = getWordToken(); // Section identifier keywords
           // End of file yields EOFCODEFILE with size 0, so callers can loop until that name
           // appears.
           if (strHolder == null) {
              sectionHeader.sName = EOFCODEFILE;
              sectionHeader.sSize = 0;
           }
           else if (strHolder.compareTo("[STRINGSECTION]") == 0) {
              sectionHeader.sName = STRINGSECT;
              // The string section header carries two numbers, and only the second is the entry
              // count.
              getIntegerToken();     //skip the first number
              sectionHeader.sSize = getIntegerToken();  //string section size
              // readStrings reads whole lines, so it must start on the line after this header.
              skipEOL();             //move the stream past the EOL character
           }
           else if (strHolder.compareTo("[CODESECTION]") == 0) {
              sectionHeader.sName = CODESECT;
              sectionHeader.sSize = getIntegerToken(); //code section size
           } else if (strHolder.compareTo("[VARIABLESECTION]") == 0) {
              sectionHeader.sName = VARSECT;
              sectionHeader.sSize = getIntegerToken();
           } else if (strHolder.compareTo("[LABELSECTION]") == 0) {
              sectionHeader.sName = LABELSECT;
              sectionHeader.sSize = getIntegerToken();
           } else if (strHolder.compareTo("[SOURCESECTION]") == 0) {
              sectionHeader.sName = SOURCESECT;
              sectionHeader.sSize = getIntegerToken();
           } else if (strHolder.compareTo("[STATSCOPESECTION]") == 0) {
              sectionHeader.sName = STATSCOPSECT;
              sectionHeader.sSize = getIntegerToken();
           } else if (strHolder.compareTo("[PACKETSECTION]") == 0) {
              sectionHeader.sName = PACKETSECT;
              sectionHeader.sSize = getIntegerToken();
           } else throw new InvalidFileException("Error in object file; Invalid section name: " + strHolder);
       }
       catch (InvalidFileException codeFileErr) {throw codeFileErr;}
       catch (IOException codeFileErr) {throw codeFileErr; }
       return sectionHeader;
   }
}

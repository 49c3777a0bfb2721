/*
 * Shared integer codes: section identifiers that Objfile.readSectionHeader stores in
 * SectionHeader.sName, with EOFCODEFILE marking the end of input, and the two compression modes
 * allowed in the header section.
 */
package objfile;

/**
 * Section codes and compression mode codes both use the value 0, so compare each only with codes
 * from its own group.
 */
public interface ObjfileConstants {
   /*HEADERSECT  == 0*/
   final int HEADERSECT     = 0;
   /*MAGICNUMSECT == 1*/
   final int MAGICNUMSECT   = 1;
   /*CODESECT     == 2*/
   final int CODESECT       = 2;
   /*LABELSECT    == 3*/
   final int LABELSECT      = 3;
   /*VARSECT      == 4*/
   final int VARSECT        = 4;
   /*STATSCOPSECT == 5*/
   final int STATSCOPSECT   = 5;
   /*PACKETSECT   == 6 */
   final int PACKETSECT     = 6;
   /*SOURCESECT   == 7 */
   final int SOURCESECT     = 7;
   /*STRINGSECT   == 8 */
   final int STRINGSECT     = 8;
   /*EOFCODEFILE  == 9 */
   final int  EOFCODEFILE   = 9;
   /*EMOBJ_UNCOMPRESSED     == 0*/
   final int EMOBJ_UNCOMPRESSED        = 0;
   /*EMOBJ_COMPRESSED_ASCII == 1*/
   final int EMOBJ_COMPRESSED_ASCII    = 1;
}

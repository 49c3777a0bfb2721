/*
 * Holds the section code and entry count returned by Objfile.readSectionHeader.
 */
package objfile;

public class SectionHeader {
     public int sName;
     public int sSize;
}

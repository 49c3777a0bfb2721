/*
 * Reads a given number of label entries from an Objfile into an array of LabelRegisterTable
 * objects, each built from one integer token. In uncompressed mode skipCountInfo runs before each
 * entry, as CodeSection.readCode does for each instruction.
 */
package objfile;

import emachine.LabelRegisterTable;

import java.io.IOException;

public class LabelSection implements ObjfileConstants {

    public LabelSection() {
    }
    
    public LabelRegisterTable [] readLabels(Objfile objfile, int labelCount)
            throws InvalidFileException, IOException {
        LabelRegisterTable [] labels = new LabelRegisterTable[labelCount];

        try {
            for (int i = 0; i < labelCount; i++) {
                if (objfile.getCompressMode() == EMOBJ_UNCOMPRESSED) {
                    objfile.skipCountInfo();
                }
                labels[i] = new LabelRegisterTable(objfile.getIntegerToken());
            }
        }
        catch (InvalidFileException e) { throw e; }
        catch (IOException e) { throw e; }
        return labels;
    }
} // end Class

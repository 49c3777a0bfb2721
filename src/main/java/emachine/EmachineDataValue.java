package emachine;

/**
 * One word of the emachine: a value made from an int, float, boolean or char, read back as any of
 * these kinds the way a Java cast converts it (a boolean is 1 or 0, a number as boolean is non-zero).
 */
public class EmachineDataValue {
   private double value;

   public EmachineDataValue(int data) { value = data; }

   public EmachineDataValue(float data) { value = data; }

   public EmachineDataValue(boolean data) { value = data ? 1 : 0; }

   public EmachineDataValue(char data) { value = data; }

   public int intDataValue() { return (int)value; }

   public float floatDataValue() { return (float)value; }

   public boolean boolDataValue() { return value != 0; }

   public char charDataValue() { return (char)(int)value; }
}

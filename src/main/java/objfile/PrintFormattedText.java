/*
 * Console helpers that pad printed values to a fixed width: numbers and hex are aligned to the
 * right, strings to the left.
 */
package objfile;

public class PrintFormattedText {
  public static void printInt( int i, int width ) {
    String s = Integer.toString( i );
    // A value wider than width gets no padding. printInt(42, 5) prints three spaces and then 42,
    // while printInt(123456, 3) prints just 123456.
    int numSpaces = width - s.length();
    for (int j = numSpaces; j > 0; j--)
      System.out.print(' ');
    System.out.print(i);
  }

  public static void printFloat( float f, int width ) {
    String s = Float.toString( f );
    int numSpaces = width - s.length();
    for (int j = numSpaces; j > 0; j--)
      System.out.print(' ');
    System.out.print(f);
  }

  /**
   * Pads with zeros, so printHex(255, 4) prints 00ff. Negative values print as eight hex digits.
   */
  public static void printHex( int i, int width ) {
    String s = Integer.toHexString( i );
    int numSpaces = width - s.length();
    for (int j = numSpaces; j > 0; j--)
      System.out.print('0');
    System.out.print( s );
  }

  public static void printString( String s, int width ) {
    int length = s.length();
    System.out.print( s );
    int numSpaces = width - length;
    for ( int i = numSpaces; i > 0; i-- )
      System.out.print(' ');
  }

  public static void printSpaces( int numSpaces ) {
    for (int i = 0; i < numSpaces; i++)
      System.out.print(' ');
  }

}

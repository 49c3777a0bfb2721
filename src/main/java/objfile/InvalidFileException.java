/*
 * Checked exception whose message explains why object-file input could not be parsed.
 */
package objfile;

public class InvalidFileException extends Exception {
    public InvalidFileException(String message) {
        super(message);
    }
}

/*
 * Reports emachine errors such as a bad flag number or string index.
 */
package emachine;

public class InternalEmachineException extends Exception {
    public InternalEmachineException(String message) {
        super(message);
    }
}

/*
 * Thrown by Packets.getCurrentPacket when no packet holds the program counter.
 */
package emachine;

public class EndOfProgramException extends Exception {
    public EndOfProgramException(String message) {
        super(message);
    }
}

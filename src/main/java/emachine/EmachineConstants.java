package emachine;

/**
 * Implemented by the emachine classes and their users; it declares no members.
 */
public interface EmachineConstants {
}

package emachine;

/**
 * Implemented by the emachine classes and their users; no member is referenced yet.
 */
public interface EmachineConstants {
}

/*
 * Keeps 32 flags in one int, flag n being bit n. Each access checks the number first, so an n
 * outside 0 to 31 throws rather than letting Java's shift wrap 1 << 32 back to bit 0.
 */
package emachine;

/**
 * The emachine's control register: a word of flags numbered 0 to 31.
 */
class EmachineFlags implements EmachineConstants {
   private int flags;

   void setFlag(int n) throws InternalEmachineException {
      flags |= bit(n);
   }

   void resetFlag(int n) throws InternalEmachineException {
      flags &= ~bit(n);
   }

   boolean getFlag(int n) throws InternalEmachineException {
      return (flags & bit(n)) != 0;
   }

   private int bit(int n) throws InternalEmachineException {
      if (n < 0 || n > 31)
         throw new InternalEmachineException("EmachineFlags: Invalid flag number " + n);
      return 1 << n;
   }
}

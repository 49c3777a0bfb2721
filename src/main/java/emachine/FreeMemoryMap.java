package emachine;

/**
 * One free range of data memory, bounds included.
 */
class FreeMemoryMap {
   private int lower, upper;

   FreeMemoryMap(int lower, int upper) {
      this.lower = lower;
      this.upper = upper;
   }

   int lower() { return lower; }
   void lower(int lower) { this.lower = lower; }

   int upper() { return upper; }
   void upper(int upper) { this.upper = upper; }
}

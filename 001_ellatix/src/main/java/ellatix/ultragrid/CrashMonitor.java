/*
 * Counts crashes; shouldRestart returns true on its first two calls and false from the third on.
 */
package ellatix.ultragrid;

class CrashMonitor {
  final static long TIME_BETWEEN_CRASHES= 10*1000;
  int crashCount = 0;
  long lastCrash = System.currentTimeMillis();
  
  public boolean shouldRestart() {
      crashCount++;
    return (crashCount < 3);
  }
}

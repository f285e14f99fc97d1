/*
 * Computes an integer verdict on whether the running process shows signs of interference, trying
 * three checks in order. First, classExists looks up two class names that decodeString rebuilds
 * from encodedData; if either resolves through any of several class loaders, probeHook returns the
 * mode with its low bit flipped. Otherwise the current stack trace is printed into a
 * HashingOutputStream, and a match against a fixed checksum returns the mode XORed with the
 * checksum's low word when a parity-selected test passes. Failing both, the native method a is
 * called and its result is passed through modPow and folded down to an int. Every method rewrites
 * the shared static counters stateSlot and stateCounter, whose parity picks between alternative
 * branches; the forms (x ^ k) + ((x & k) << 1), ((x | k) << 1) - (x ^ k) and (x & k) + (x | k) all
 * equal x + k.
 */
package com.jalvetro.dexguard.runtime.detection;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

/**
 * This class provides methods to detect if API hooking is being used to hook
 * the application.
 */
public class HookDetector extends e {
  /**
   * Byte table that decodeString walks as a sequence of per-character steps; several single
   * entries are also read directly as the start, length and key arguments of those calls.
   */
  private static final byte[] encodedData = { 0, -128, -49, 40, -58, 1, -48, 41, -40, -3, 47, -44, 49, -2, 1, 3, -1, -43, -1, 51, -48, 53, 0, 56, -67, 4, 14, -19, 73, -50, -12, 11, -13, 4, 7, 6, 55, -73, 9, 2, -3, 15, 2, 55, -41, 22, -27, 19, -23, -14, 13, -6, 12, 29, -38, 1, 5, 0, 56, -67, 4, 14, -19, 73, -50, -12, 11, -13, 4, 7, 6, 55, -73, 9, 2, -3, 15, 2, 55, -41, -23, 2, -3, 15, 2, 35, -47, 10, 6, -2, 3, 1, -7, 3, -43, 50, 0, 0, 0, -45, 40, 39, -8, 12, -17, 1, 46, -40, -2, 37, -18, -11, 9 };
  /**
   * Passed as decodeString's end argument in modPow, so that decoded exponent string has keyIndex
   * + 1 = 10 characters.
   */
  private static int keyIndex = 9;

  // Counters that drive the integrity traps spread through this class.
  private static int stateSlot;
  /**
   * stateCounter starts at 1 and stateSlot at 0; each update takes a non-negative sum % 128, so
   * both stay in 0..127.
   */
  private static int stateCounter = 1;

  public static final int FAST = 1;

  /**
   * Native entry point; probeHook passes its long result through modPow.
   */
  private static native long a(int targetClass, int dispatcher);

  static int foldLong(long value)
  {
    int counter = stateCounter;
    // Equals stateCounter + 59; with stateCounter 1 that is 60, which is even, so the high 32 bits
    // are used rather than value >> 44.
    int temp = (counter ^ 0x3b) + ((counter & 0x3b) << 1);
    stateSlot = temp % 128;
    int h = (int) (temp % 2 == 0 ? value >> 32 : value >> 44) & 0x55aa55aa;
    int h2 = (int) value & 0xaa55aa55;
    // The masks 0x55aa55aa and 0xaa55aa55 are bitwise complements, and (h2 & h) | (h ^ h2) equals
    // h | h2, so the result interleaves bits of the shifted high part with bits of the low word.
    return h2 & h | h ^ h2;
  }

  /**
   * Holds the class lock for the whole probe, so two probeHook calls run one at a time.
   */
  private static synchronized int probeHook(int methodToHook, int flag)
  {
    int temp = stateSlot + 93;
    stateCounter = temp % 128;
    String[] classNames = new String[2];
    byte[] data = encodedData;
    byte first = (byte) -data[99];
    byte second = data[85];
    // ~second + (second << 1) equals second - 1, so with decodeString's end + 1 rule the first
    // name has data[85] characters.
    classNames[0] = decodeString(first, (byte) (~second + ((second & ~0) << 1)), data[0]);
    classNames[1] = decodeString((short) 80, data[85], data[0]);
    if (classExists(classNames)) {
      int counter = stateCounter;
      temp = ((counter | 0x19) << 1) - (counter ^ 0x19);
      int slot = temp % 128;
      stateSlot = slot;
      // x ^ 1 always differs from x, so once a class is found this branch is taken for any mode.
      if ((methodToHook ^ 1) != methodToHook) {
        temp = (slot ^ 0x37) + ((slot & 0x37) << 1);
        stateCounter = temp % 128;
        // Equals methodToHook ^ 1: mode 0 yields 1 and mode 1 yields 0.
        int toggled = (methodToHook | 1) & ~(methodToHook & 1);
        temp = (slot ^ 0x1f) + ((slot & 0x1f) << 1);
        stateCounter = temp % 128;
        if (temp % 2 == 0) {
          ((HookDetector) null).baseHashCode();
        }
        return toggled;
      }
    }

    // Hash the current stack trace.
    HashingOutputStream output = new HashingOutputStream();
    // printStackTrace writes the trace as bytes through the PrintStream into the hashing stream,
    // so the checksum depends on the exact call chain that reached this point.
    new RuntimeException().printStackTrace(new PrintStream(output));
    long checksum = HashingOutputStream.getChecksum(output);
    // The same constant at which HashingOutputStream.write stops updating.
    if (checksum == 1078223722248L) {
      temp = stateSlot + 45;
      int counter = temp % 128;
      stateCounter = counter;
      // Parity of stateSlot + 45 picks the test: even requires a mode bit missing from the low
      // word, odd requires the low word to be non-zero.
      boolean mismatch = temp % 2 == 0
          ? ((int) checksum & methodToHook) != methodToHook
          : ((int) checksum ^ methodToHook) != methodToHook;
      if (mismatch) {
        int low = (int) checksum;
        // Equals low ^ methodToHook.
        int combined = ~methodToHook & low | ~low & methodToHook;
        counter += 116;
        temp = counter - 1;
        stateSlot = temp % 128;
        if (temp % 2 != 0) {
          ((HookDetector) null).baseHashCode();
        }
        return combined;
      }
    }

    int val = (int) System.currentTimeMillis();
    // The two constants are bitwise complements, so h is the low 32 bits of the current time XORed
    // with 0x1476e95c; it masks the mode passed to the native call and is XORed into the result
    // again at the end.
    int h = 0x1476e95c & ~val | 0xeb8916a3 & val;
    long result = modPow(a(methodToHook ^ h, flag));
    int high = 0x55aa55aa & (int) (result >> 32);
    int low = 0xaa55aa55 & (int) result;
    // Same interleaving fold as foldLong's high-shift case.
    int folded = low & high | high ^ low;
    // Equals folded ^ h.
    return (folded | h) & ~(folded & h);
  }

  static long modPow(long value)
  {
    int counter = stateCounter;
    int temp = ((counter | 0x3d) << 1) - (counter ^ 0x3d);
    stateSlot = temp % 128;
    BigInteger i;
    // For a negative value, clearing the sign bit and subtracting Long.MIN_VALUE adds 2^63, so -1
    // becomes 2^64 - 1 as an unsigned magnitude.
    if (temp % 2 == 0 ? value < 0L : value < 1L) {
      // Treat the value as unsigned.
      i = BigInteger.valueOf(value & Long.MAX_VALUE).subtract(BigInteger.valueOf(Long.MIN_VALUE));
      temp = stateSlot + 63;
      stateCounter = temp % 128;
    } else {
      i = BigInteger.valueOf(value);
      int slot = stateSlot;
      temp = ((slot | 0x51) << 1) - (slot ^ 0x51);
      stateCounter = temp % 128;
    }
    byte[] data = encodedData;
    // Exponent and modulus are parsed as base-16 text; new BigInteger throws NumberFormatException
    // if a decoded string is not hex.
    BigInteger exponent = new BigInteger(decodeString(data[31], (byte) keyIndex, (byte) (data[21] - 1)), 16);
    BigInteger mod = new BigInteger(decodeString((short) 97, (byte) -data[104], (byte) (data[21] - 1)), 16);
    // longValue keeps only the low 64 bits of the remainder.
    long tmp = i.modPow(exponent, mod).longValue();
    int slot = stateSlot;
    temp = (slot ^ 0x47) + ((slot & 0x47) << 1);
    stateCounter = temp % 128;
    return tmp;
  }

  /**
   * Reads exactly classNames[0] and classNames[1], so callers must pass at least two names;
   * returns true as soon as any lookup for either name succeeds.
   */
  private static boolean classExists(String... classNames)
  {
    int slot = stateSlot;
    int temp = (slot & 0x5f) + (slot | 0x5f);
    stateCounter = temp % 128;
    temp = (slot & 0x55) + (slot | 0x55);
    stateCounter = temp % 128;
    int index = 0;
    while (index < 2) {
      int counter = stateCounter;
      temp = (counter & 0x17) + (counter | 0x17);
      stateSlot = temp % 128;
      String className = classNames[index];
      try {
        // Passing false loads the class without running its static initializer.
        Class.forName(className, false, HookDetector.class.getClassLoader());
        return true;
      } catch (Exception ex) {
        try {
          Class.forName(className, false, ClassLoader.getSystemClassLoader());
          return true;
        } catch (Exception ex2) {
          // Third attempt asks, through a reflected ClassLoader method, whether the system loader
          // has already loaded the name.
          if (new LoadedClassChecker(ClassLoader.getSystemClassLoader()).isClassLoaded(className)) {
            counter = stateCounter;
            temp = (counter ^ 0x49) + ((counter & 0x49) << 1);
            stateSlot = temp % 128;
            if (temp % 2 != 0) {
              ((HookDetector) null).baseHashCode();
            }
            return true;
          }
          try {
            // The last attempt runs only below API level 28 and only when the release string
            // differs from a decoded value.
            if (Build.VERSION.SDK_INT < 28) {
              temp = stateCounter + 38 - 1;
              stateSlot = temp % 128;
              byte[] data = encodedData;
              byte first = data[0];
              // first ^ 0x14 | first & 0x14 equals first | 0x14.
              if (!Build.VERSION.RELEASE.equals(decodeString((short) 80, first, (byte) (first ^ 0x14 | first & 0x14)))) {
                counter = stateCounter;
                temp = (counter & 0x6d) + (counter | 0x6d);
                stateSlot = temp % 128;
                Method declaredMethod = Class.class.getDeclaredMethod(decodeString(data[0], data[31], data[5]),
                    String.class, boolean.class, ClassLoader.class);
                declaredMethod.setAccessible(true);
                try {
                  // The null receiver means the reflected method must be static; an
                  // InvocationTargetException counts as not found and falls through to the next
                  // name.
                  declaredMethod.invoke(null, className, Boolean.FALSE, ClassLoader.getSystemClassLoader());
                  return true;
                } catch (InvocationTargetException ignored) {
                }
              }
            }
            temp = stateCounter + 115;
            stateSlot = temp % 128;
          } catch (NoSuchMethodException | IllegalAccessException ignored) {
          }
          // Reached only after every lookup for this name has failed.
          index++;
          slot = stateSlot;
          temp = ((slot | 0x6f) << 1) - (slot ^ 0x6f);
          stateCounter = temp % 128;
        }
      }
    }
    slot = stateSlot;
    temp = ((slot | 0x7b) << 1) - (slot ^ 0x7b);
    stateCounter = temp % 128;
    if (temp % 2 == 0) {
      int length = ((Object[]) null).length;
    }
    return false;
  }

  // Decodes a string from the encoded data table.
  private static String decodeString(short start, short end, byte key)
  {
    int temp = stateCounter + 51;
    stateSlot = temp % 128;
    // Output length is end + 1; the first character is 100 - key, and each later one is the
    // previous minus data[st] plus one, with st starting at 101 - start and advanced before each
    // read, so start 80 makes the first step read data[22].
    int length = end + 1;
    byte[] data = encodedData;
    int st = 101 - start;
    int edc = 100 - key;
    byte[] result = new byte[length];
    int last = length - 1;
    if (data == null) {
      edc = st - edc + 1;
    }
    int i = 0;
    while (true) {
      // The cast keeps only the low 8 bits; edc itself carries on as an unbounded int.
      result[i] = (byte) edc;
      st++;
      if (i == last) {
        // This constructor maps each byte b to the char (b & 0xff), with no charset decoding.
        String decoded = new String(result, 0);
        temp = stateCounter + 65;
        stateSlot = temp % 128;
        if (temp % 2 != 0) {
          ((HookDetector) null).baseHashCode();
        }
        return decoded;
      }
      i++;
      byte delta = data[st];
      temp = stateCounter + 7;
      stateSlot = temp % 128;
      edc = edc - delta + 1;
    }
  }

  /**
   * Checks whether the application has been hooked.
   */
  public static int isApplicationHooked(Context context)
  {
    int slot = stateSlot;
    int temp = (slot & 0x3d) + (slot | 0x3d);
    stateCounter = temp % 128;
    // Delegates with mode 0, leaving the flag choice to the two-argument overload.
    int res = isApplicationHooked(context, 0);
    slot = stateSlot;
    temp = ((slot | 0x11) << 1) - (slot ^ 0x11);
    stateCounter = temp % 128;
    if (temp % 2 == 0) {
      int length = ((Object[]) null).length;
    }
    return res;
  }

  /**
   * Checks whether the application has been hooked.
   */
  public static int isApplicationHooked(Context context, int mode)
  {
    int temp = stateCounter + 1;
    stateSlot = temp % 128;
    int res;
    // On a first call through the one-argument overload, stateSlot 0 gives stateCounter 61, so
    // temp is 62 and flag 0 is used.
    if (temp % 2 == 0) {
      res = probeHook(mode, 0);
    } else {
      res = probeHook(mode, 1);
    }
    int counter = stateCounter;
    temp = (counter ^ 0xb) + ((counter & 0xb) << 1);
    stateSlot = temp % 128;
    if (temp % 2 != 0) {
      int length = ((Object[]) null).length;
    }
    return res;
  }

  /**
   * Checks whether the application has been hooked.
   */
  public static int isApplicationHooked(Context context, int mode, int myObj)
  {
    int temp = stateSlot + 109;
    stateCounter = temp % 128;
    // The caller's third argument goes straight to probeHook as its flag.
    int res = probeHook(mode, myObj);
    int slot = stateSlot;
    temp = (slot ^ 0x69) + ((slot & 0x69) << 1);
    stateCounter = temp % 128;
    return res;
  }

  // Checks whether a class has already been loaded by the given loader.
  static final class LoadedClassChecker extends ClassLoader {
    private static int stateSlot;
    private static int stateCounter = 1;
    private static final byte[] nameData = { 89, -30, -122, -114, -1, 1, -14, -28, 31, -18, -1, -3, -5, -37, 37, -15, 14, -4 };

    /**
     * Kept so the reflected lookup runs on the wrapped loader rather than on this wrapper.
     */
    private final ClassLoader parent;

    LoadedClassChecker(ClassLoader loader)
    {
      super(loader);
      this.parent = loader;
    }

    final boolean isClassLoaded(String className) {
      int slot = stateSlot;
      int temp = slot + 31;
      stateCounter = temp % 128;
      byte[] data = nameData;
      byte first = data[5];
      // (first & ~0) + (first | -1) equals first - 1; the start index, length and first value
      // below work out to 3 * base + 4, 3 * base + 15 and 3 * base + 102.
      byte base = (byte) ((first & ~0) + (first | 0xffffffff));
      int tripled = base * 3;
      int index = (tripled ^ 4) + ((tripled & 4) << 1);
      int lengthBase = base * 3 - 8 - 1;
      int length = (lengthBase ^ 0x18) + ((lengthBase & 0x18) << 1);
      int valueBase = base * 3;
      int value = (valueBase ^ 0x66) + ((valueBase & 0x66) << 1);
      byte[] chars = new byte[length];
      int position = 0;
      if (data == null) {
        slot += 86;
        temp = slot - 1;
        stateCounter = temp % 128;
        if (temp % 2 == 0) {
          int trap = 61 / 0;
        }
        temp = stateSlot + 11;
        stateCounter = temp % 128;
        index++;
        value = value + length + 4;
      }

      // Decode the name of the lookup method.
      String methodName;
      while (true) {
        // Equals position + 1; the loop stops right after writing the character at length - 1.
        int nextPosition = ((position | 1) << 1) - (position ^ 1);
        chars[position] = (byte) value;
        if (nextPosition == length) {
          methodName = new String(chars, 0);
          break;
        }
        byte delta = data[index];
        int counter = stateCounter;
        temp = (counter & 0x39) + (counter | 0x39);
        stateSlot = temp % 128;
        position = nextPosition;
        temp = stateSlot + 11;
        stateCounter = temp % 128;
        index++;
        // Each further character adds the next table entry plus 4.
        value = value + delta + 4;
      }

      slot = stateSlot;
      temp = ((slot | 0x79) << 1) - (slot ^ 0x79);
      int counter = temp % 128;
      stateCounter = counter;
      temp = (counter ^ 0x35) + ((counter & 0x35) << 1);
      stateSlot = temp % 128;
      boolean loaded;
      try {
        // getDeclaredMethod finds only a method declared on ClassLoader itself taking one String;
        // a non-null Class returned from the parent means the name is already loaded there.
        Method declaredMethod = ClassLoader.class.getDeclaredMethod(methodName, String.class);
        declaredMethod.setAccessible(true);
        loaded = (Class<?>) declaredMethod.invoke(parent, className) != null;
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        temp = stateSlot + 50 - 1;
        stateCounter = temp % 128;
        if (temp % 2 == 0) {
          ((LoadedClassChecker) null).baseHashCode();
        }
        // Any of the three reflective failures reports the class as not loaded.
        return false;
      }
      if (loaded) {
        counter = stateCounter;
        temp = ((counter | 0x51) << 1) - (counter ^ 0x51);
        stateSlot = temp % 128;
        return true;
      }
      return false;
    }

    private int baseHashCode() {
      // ClassLoader does not override hashCode, so this is the identity-based Object.hashCode.
      return super.hashCode();
    }
  }

  // Hashes everything written to it into a 40-bit checksum.
  static final class HashingOutputStream extends OutputStream {
    private static int stateSlot = 1;
    private static int stateCounter;

    /**
     * Starts at 0 and is held to 40 bits by the mask in write.
     */
    private long checksum;

    /**
     * Private, so only code inside HookDetector can create instances.
     */
    private HashingOutputStream() {}

    /**
     * Reads the stream's running checksum without resetting it, which is why probeHook builds a
     * fresh stream for each trace.
     */
    static long getChecksum(HashingOutputStream stream)
    {
      int temp = stateSlot + 88 - 1;
      int counter = temp % 128;
      stateCounter = counter;
      boolean odd = temp % 2 != 0;
      long checksum = stream.checksum;
      if (odd) {
        int length = ((Object[]) null).length;
      }
      counter += 24;
      temp = counter - 1;
      stateSlot = temp % 128;
      if (temp % 2 == 0) {
        int trap = 76 / 0;
      }
      return checksum;
    }

    @Override
    public final void write(int val) throws IOException
    {
      int slot = stateSlot;
      int temp = ((slot | 0x47) << 1) - (slot ^ 0x47);
      stateCounter = temp % 128;
      long checksum = this.checksum;
      // Once the checksum equals the target constant it freezes, so a match needs only some prefix
      // of the written bytes to reach it.
      if (checksum != 1078223722248L) {
        slot += 36;
        temp = slot - 1;
        stateCounter = temp % 128;
        // Parity picks the update: odd subtracts the byte, even shifts left one and XORs it in;
        // >>> 0 leaves the value unchanged. The 0xffffffffffL mask keeps the low 40 bits, so 1
        // minus 3 wraps to 2^40 - 2.
        this.checksum = (temp % 2 != 0 ? (checksum >>> 0) - val : checksum << 1 ^ val) & 0xffffffffffL;
      }
      int counter = stateCounter;
      temp = (counter & 0x2d) + (counter | 0x2d);
      stateSlot = temp % 128;
      if (temp % 2 == 0) {
        int trap = 14 / 0;
      }
    }
  }

  private int baseHashCode() {
    return super.hashCode();
  }
}

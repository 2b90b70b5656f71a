/*
 * Static helpers for finding a local IP address, capturing a stack trace and doing small array
 * operations. getLocalHostAddress prefers the host address equal to the main mail server setting,
 * otherwise the lowest-sorting address not equal to either of two string-table entries, and
 * finally asks NetworkAddresses.getLocalAddress. The array methods reject bad arguments with
 * IllegalArgumentException and work in place, except concat.
 */
package app.filter;

import app.strings.StringTable;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;

public class Utils {

    private static final Logger LOG = Logger.getLogger(StringTable.get(485));

    /**
     * Returns the local IP address, or null if no usable address was found.
     *
     * @return the local IP address.
     */
    public static String getLocalHostAddress() {
        // The setting is compared as text with each host address, so it matches only when it holds
        // exactly that literal address string.
        String mailHost = SystemGlobals.getMainMailServer();
        String localHostAddress = null;
        String localHostAddressBestGuess = null;
        boolean hasGoodAddress = false;
        InetAddress[] addresses = null;
        try {
            addresses = java.net.InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            int length = addresses.length;
            String[] addressArray = new String[length];
            for (int i = 0; i < length; i++) {
                addressArray[i] = addresses[i].getHostAddress();
            }
            Arrays.sort(addressArray);
            for (int i = 0; i < length; i++) {
                if (!addressArray[i].equals(StringTable.get(114329))
                        && !addressArray[i].equals(StringTable.get(114339))) {
                    if (localHostAddressBestGuess == null) {
                        localHostAddressBestGuess = addressArray[i];
                    }
                    if (mailHost != null && mailHost.equals(addressArray[i])) {
                        localHostAddress = mailHost;
                        hasGoodAddress = true;
                        // Setting i to the array length ends the loop once the mail-server address
                        // is found, because addresses and addressArray have the same length.
                        i = addresses.length;
                    }
                }
            }
            if (!hasGoodAddress) {
                localHostAddress = localHostAddressBestGuess;
            }
            if (localHostAddress != null) {
                if (!localHostAddress.equals(StringTable.get(114329))
                        && !localHostAddress.equals(StringTable.get(114339))) {
                    return localHostAddress;
                } else {
                    localHostAddress = NetworkAddresses.getLocalAddress().getHostAddress();
                    if (!localHostAddress.equals(StringTable.get(114329))
                            && !localHostAddress.equals(StringTable.get(114339))) {
                        return localHostAddress;
                    }
                }
            } else {
                // Reached when every lookup result was excluded. The interface-based address is
                // used only if it passes the same two exclusions; otherwise the method returns
                // null at the end.
                localHostAddress = NetworkAddresses.getLocalAddress().getHostAddress();
                if (localHostAddress != null
                        && !localHostAddress.equals(StringTable.get(114329))
                        && !localHostAddress.equals(StringTable.get(114339))) {
                    return localHostAddress;
                }
            }
        } catch (Exception e) {
            // Any failure is passed to the shared handler, and the method then returns whatever
            // address had been chosen before the exception, possibly null.
            Utilities.handleException(null, e, StringTable.get(114347));
            return localHostAddress;
        }
        return null;
    }

    /**
     * Writes the printStackTrace output into an in-memory buffer and returns it as a string using
     * the platform default encoding.
     */
    public static String stackTraceToString(Throwable e) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(out));
        return out.toString();
    }

    /**
     * Null counts as empty: when one input is null, the other array itself is returned, not a
     * copy. Otherwise a new array holds a1 followed by a2, e.g. lengths 2 and 3 give length 5.
     */
    public static Object[] concat(Object[] a1, Object[] a2) {
        if (a1 == null && a2 == null) {
            return null;
        } else if (a1 == null) {
            return a2;
        } else if (a2 == null) {
            return a1;
        }
        Object[] result = new Object[a1.length + a2.length];
        for (int i = 0; i < a1.length; i++) {
            result[i] = a1[i];
        }
        for (int i = a1.length; i < result.length; i++) {
            result[i] = a2[i - a1.length];
        }
        return result;
    }

    /**
     * Copies src into the start of target; target slots past src.length keep their old values.
     */
    public static void copyInto(Object[] src, Object[] target) {
        if (src == null || target == null) {
            throw new IllegalArgumentException(StringTable.get(114229));
        }
        if (target.length < src.length) {
            throw new IllegalArgumentException(StringTable.get(114277));
        }
        for (int i = 0; i < src.length; i++) {
            target[i] = src[i];
        }
    }

    /**
     * Shifts the elements after pos one step left and puts the saved value last, e.g. [1,2,3,4]
     * with pos 1 becomes [1,3,4,2].
     */
    public static void moveDoubleToEnd(double[] array, int pos) {
        if (array == null) {
            throw new IllegalArgumentException(StringTable.get(114190));
        }
        if (pos < 0 || pos >= array.length) {
            throw new IllegalArgumentException(StringTable.get(114106));
        }
        double save = array[pos];
        for (int i = pos; i < array.length - 1; i++) {
            array[i] = array[i + 1];
        }
        array[array.length - 1] = save;
    }

    /**
     * Does the same in-place move as moveDoubleToEnd for int arrays; pos must lie in 0..length-1.
     */
    public static void moveIntToEnd(int[] array, int pos) {
        if (array == null) {
            throw new IllegalArgumentException(StringTable.get(114154));
        }
        if (pos < 0 || pos >= array.length) {
            throw new IllegalArgumentException(StringTable.get(114106));
        }
        int save = array[pos];
        for (int i = pos; i < array.length - 1; i++) {
            array[i] = array[i + 1];
        }
        array[array.length - 1] = save;
    }

    /**
     * String version of the same move; null entries are shifted like any other value.
     */
    public static void moveStringToEnd(String[] array, int pos) {
        if (array == null) {
            throw new IllegalArgumentException(StringTable.get(114067));
        }
        if (pos < 0 || pos >= array.length) {
            throw new IllegalArgumentException(StringTable.get(114106));
        }
        String save = array[pos];
        for (int i = pos; i < array.length - 1; i++) {
            array[i] = array[i + 1];
        }
        array[array.length - 1] = save;
    }

}

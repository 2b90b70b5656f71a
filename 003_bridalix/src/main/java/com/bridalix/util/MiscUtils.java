/*
 * Static helpers with no shared state: picking an address string for this host, rendering a stack
 * trace as text, and array operations that concatenate, copy into a larger array, or move one
 * element to the end. getLocalIpAddress reads a preferred address from SystemGlobals and consults
 * NetworkAddresses only when host-name lookup yields nothing usable.
 */
package com.bridalix.util;

import app.filter.NetworkAddresses;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;

public class MiscUtils {

    /**
     * Returns the local IP address. The preferred IP is used if it is one of
     * the local addresses, otherwise the first non-loopback address is used.
     * Returns null if no usable address is found.
     */
    public static String getLocalIpAddress() {

        String preferredIP = SystemGlobals.getPreferredIP();

        boolean usePreferedIP = false;
        String localIpAddres = null;
        String firstFoundIpAddres = null;
        InetAddress localHost = null;

        try {
            localHost = InetAddress.getLocalHost();
            InetAddress[] allLocalHosts = InetAddress.getAllByName(localHost
                    .getHostName());
            String[] ipAddresses = new String[allLocalHosts.length];

            for (int i = 0; i < ipAddresses.length; i++) {
                ipAddresses[i] = allLocalHosts[i].getHostAddress();
            }
            // now sort the addresses
            Arrays.sort(ipAddresses);

            String ipAddress;

            for (int i = 0; i < ipAddresses.length; i++) {
                ipAddress = ipAddresses[i];
                if (((ipAddress.equals("127.0.0.1")) || (ipAddress
                        .equals("0.0.0.0")))) {
                    continue;
                }
                if (firstFoundIpAddres == null) {
                    // We will grab at least the first one
                    firstFoundIpAddres = ipAddress;
                }
                // Stops at the preferred address, and firstFoundIpAddres keeps the first usable
                // one in sorted order as the fallback.
                if (preferredIP != null && preferredIP.equals(ipAddress)) {
                    usePreferedIP = true;
                    break;
                }
            }

            if (usePreferedIP) {
                localIpAddres = preferredIP;
            } else {
                localIpAddres = firstFoundIpAddres;
            }

            // Nothing usable came from host-name resolution, so the NetworkAddresses result is
            // used, but only if it is neither loopback nor wildcard.
            if (localIpAddres == null) {
                // do our final try
                localIpAddres = NetworkAddresses.getLocalAddress().getHostAddress();
                if ((localIpAddres == null)
                        || (localIpAddres.equals("127.0.0.1"))
                        || (localIpAddres.equals("0.0.0.0"))) {
                    localIpAddres = null;
                }
            } else if ((localIpAddres.equals("127.0.0.1"))
                    || (localIpAddres.equals("0.0.0.0"))) {
                localIpAddres = NetworkAddresses.getLocalAddress().getHostAddress();
                if ((localIpAddres.equals("127.0.0.1"))
                        || (localIpAddres.equals("0.0.0.0"))) {
                    localIpAddres = null;
                }
            }
        } catch (Exception e2) {
            // Any failure, including an unresolvable local host name, is logged and the value
            // assigned so far is returned, which is null if the failure came before selection.
            Utilities.logError(null, e2, "Utils.getIPAddress() Unable to get IP address");
        }
        return localIpAddres;
    }


    /**
     * Converts a StackTrace of a Throwable instance to a String.
     * 
     * @return stack trace as a String
     */
    public static String getStackTraceAsString(Throwable t) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The trace is printed into an in-memory buffer, and toString decodes it with the platform
        // default charset.
        t.printStackTrace(new PrintStream(out));
        return out.toString();

    }


    public static Object[] concatObjects(Object[] first, Object[] second) {

        // When one argument is null, the other array itself is returned rather than a copy, so the
        // caller shares it.
        if ((first == null) && (second == null)) {
            return null;
        } else if (first == null) {
            return second;
        } else if (second == null) {
            return first;
        }
        // The second array is placed after the first: lengths 2 and 3 give a result of length 5,
        // with second[0] at index 2.
        Object[] result = new Object[first.length + second.length];
        for (int i = 0; i < first.length; i++) {
            result[i] = first[i];
        }
        for (int i = 0; i < second.length; i++) {
            result[first.length + i] = second[i];
        }
        return result;
    }


    public static long[] concatLongs(long[] first, long[] second) {

        if ((first == null) && (second == null)) {
            return null;
        } else if (first == null) {
            return second;
        } else if (second == null) {
            return first;
        }
        // Same layout as concatObjects: the elements of first come first, then second starting at
        // index first.length.
        long[] result = new long[first.length + second.length];
        for (int i = 0; i < first.length; i++) {
            result[i] = first[i];
        }
        for (int i = 0; i < second.length; i++) {
            result[first.length + i] = second[i];
        }
        return result;
    }


    public static void copyArray(Object[] fromArray, Object[] toArray) {

        if ((fromArray == null) || (toArray == null)) {
            throw new IllegalArgumentException(
                    "Utils.copyArray(): fromArray or toArray is null");
        }
        if (toArray.length < fromArray.length) {
            throw new IllegalArgumentException(
                    "Utils.copyArray(): fromArray is longer than toArray");
        }
        // Fills the start of toArray with element references; slots beyond fromArray.length keep
        // their old values.
        for (int i = 0; i < fromArray.length; i++) {
            toArray[i] = fromArray[i];
        }
    }


    public static void moveDoubleToEnd(double[] doubleArray, int index) {

        if (doubleArray == null) {
            throw new IllegalArgumentException(
                    "Utils.moveToEnd(): doubleArray is null");
        } else if (index < 0 || index >= doubleArray.length) {
            throw new IllegalArgumentException(
                    "Utils.moveToEnd(): array index is out of bounds");
        }

        double temp = doubleArray[index];

        // Shifts every later element one place left, then the saved value goes last: [a, b, c, d]
        // with index 1 becomes [a, c, d, b].
        for (int i = index; i < doubleArray.length - 1; i++) {
            doubleArray[i] = doubleArray[i + 1];
        }

        doubleArray[doubleArray.length - 1] = temp;
    }


    public static void moveIntToEnd(int[] intArray, int index) {

        if (intArray == null) {
            throw new IllegalArgumentException(
                    "Utils.moveToEnd(): intArray is null");
        } else if (index < 0 || index >= intArray.length) {
            throw new IllegalArgumentException(
                    "Utils.moveToEnd(): array index is out of bounds");
        }

        int temp = intArray[index];

        // Same rotation as moveDoubleToEnd: [5, 6, 7] with index 0 becomes [6, 7, 5].
        for (int i = index; i < intArray.length - 1; i++) {
            intArray[i] = intArray[i + 1];
        }

        intArray[intArray.length - 1] = temp;
    }


    public static void moveStringToEnd(String[] stringArray, int index) {

        if (stringArray == null) {
            throw new IllegalArgumentException(
                    "Utils.moveToEnd(): stringArray is null");
        } else if (index < 0 || index >= stringArray.length) {
            throw new IllegalArgumentException(
                    "Utils.moveToEnd(): array index is out of bounds");
        }

        String temp = stringArray[index];

        // Same rotation; if index is already the last position, the loop does nothing and the
        // array is unchanged.
        for (int i = index; i < stringArray.length - 1; i++) {
            stringArray[i] = stringArray[i + 1];
        }

        stringArray[stringArray.length - 1] = temp;
    }
}

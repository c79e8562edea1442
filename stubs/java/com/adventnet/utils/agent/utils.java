/*
 * Stand-in for the vendor agent library's helper class "utils": instance strings ("1.2.3") to and
 * from int arrays, joining instance arrays, and the error hook request handlers call for every
 * failed varbind.
 */
package com.adventnet.utils.agent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class utils
{
    private static final Logger OUT = Logger.getLogger(utils.class.getName());

    private utils() { }

    /**
     * Parses dotted decimal sub-identifiers ("1.3.6", ".1.3.6" or "" for none). Anything else,
     * such as a DNS name, an IPv6 literal or an empty component, throws NumberFormatException.
     */
    public static int[] stringToIntArray(String text)
    {
        if (text == null) {
            throw new NumberFormatException("null");
        }
        String s = text.trim();
        if (s.startsWith(".")) {
            s = s.substring(1);
        }
        if (s.length() == 0) {
            return new int[0];
        }
        String[] parts = s.split("\\.", -1);
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.length() == 0) {
                throw new NumberFormatException("Empty sub-identifier in \"" + text + "\"");
            }
            for (int k = 0; k < p.length(); k++) {
                if (p.charAt(k) < '0' || p.charAt(k) > '9') {
                    throw new NumberFormatException("Not a sub-identifier: \"" + p + "\" in \"" + text + "\"");
                }
            }
            long v = Long.parseLong(p);
            if (v > 0xffffffffL) {
                throw new NumberFormatException("Sub-identifier out of range: " + p);
            }
            result[i] = (int) v;
        }
        return result;
    }

    /** The dotted decimal text of the array ("" for null or empty); sub-identifiers are unsigned. */
    public static String intArrayToString(int[] array)
    {
        if (array == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(array[i] & 0xffffffffL);
        }
        return sb.toString();
    }

    /** The concatenation first + second; a null array counts as empty. */
    public static int[] addIntArrays(int[] first, int[] second)
    {
        int a = first == null ? 0 : first.length;
        int b = second == null ? 0 : second.length;
        int[] result = new int[a + b];
        if (a > 0) {
            System.arraycopy(first, 0, result, 0, a);
        }
        if (b > 0) {
            System.arraycopy(second, 0, result, a, b);
        }
        return result;
    }

    /**
     * Records a failure met while answering a request. Failures are the normal answer to many
     * requests (a walk probes past every column), so they are logged at FINE only.
     */
    public static void handleError(Exception e)
    {
        if (OUT.isLoggable(Level.FINE)) {
            OUT.log(Level.FINE, "SNMP request failure: " + e, e instanceof RuntimeException ? e : null);
        }
    }
}

// Stand-in for org.cougaar.util.NaturalOrderComparator (Cougaar's util library, not served by any Maven repository here): own code with only the member the app calls, NUMERICAL_ORDER.
package org.cougaar.util;

import java.util.Comparator;

/**
 * Compares strings in "natural" order: runs of digits compare by their numeric value
 * ("2" < "10", "a2" < "a10"), everything else character by character. Nulls come first.
 */
public class NaturalOrderComparator implements Comparator<String> {

    public static final NaturalOrderComparator NUMERICAL_ORDER = new NaturalOrderComparator();

    private NaturalOrderComparator() {
    }

    @Override
    public int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }

        int ia = 0;
        int ib = 0;
        while (ia < a.length() && ib < b.length()) {
            char ca = a.charAt(ia);
            char cb = b.charAt(ib);

            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                // Compare the two numbers: skip leading zeros, then the longer number is larger,
                // and numbers of the same length compare digit by digit
                int endA = ia;
                while (endA < a.length() && Character.isDigit(a.charAt(endA))) {
                    endA++;
                }
                int endB = ib;
                while (endB < b.length() && Character.isDigit(b.charAt(endB))) {
                    endB++;
                }
                int startA = ia;
                while (startA < endA - 1 && a.charAt(startA) == '0') {
                    startA++;
                }
                int startB = ib;
                while (startB < endB - 1 && b.charAt(startB) == '0') {
                    startB++;
                }

                int lengthA = endA - startA;
                int lengthB = endB - startB;
                if (lengthA != lengthB) {
                    return lengthA - lengthB;
                }
                for (int i = 0; i < lengthA; i++) {
                    int diff = Character.digit(a.charAt(startA + i), 10) - Character.digit(b.charAt(startB + i), 10);
                    if (diff != 0) {
                        return diff;
                    }
                }

                ia = endA;
                ib = endB;
            } else {
                if (ca != cb) {
                    return ca - cb;
                }
                ia++;
                ib++;
            }
        }

        return (a.length() - ia) - (b.length() - ib);
    }
}

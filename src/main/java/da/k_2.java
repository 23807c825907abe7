/*
 * Parses a string into a Long in a given radix, returning null rather than throwing on empty,
 * malformed or overflowing text; a fixes the radix at 10.
 */
package da;

class k_2 {
    public static Long a(String text) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "<this>");
        return b(text, 10);
    }

    public static final Long b(String text, int radix) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "<this>");
        kotlin.text.CharsKt.checkRadix(radix);
        int length = text.length();
        if (length == 0) {
            return null;
        }
        int index = 0;
        char firstChar = text.charAt(0);
        // Characters below '0' can only be a sign: a lone sign, or any other such character,
        // yields null.
        int comparison = kotlin.jvm.internal.Intrinsics.compare(firstChar, 48);
        // Positive results are built down to -Long.MAX_VALUE so negating them fits; a leading '-'
        // widens this to Long.MIN_VALUE.
        long limit = -9223372036854775807L;
        int negative = 1;
        if (comparison < 0) {
            if (length == 1) {
                return null;
            }
            if (firstChar == '-') {
                limit = Long.MIN_VALUE;
                index = 1;
            } else {
                if (firstChar != '+') {
                    return null;
                }
                index = 1;
                negative = 0;
            }
        } else {
            negative = 0;
        }
        // The value is accumulated as a negative number; the initial bound is Long.MIN_VALUE / 36
        long result = 0L;
        long multiplyLimit = -256204778801521550L;
        for (; index < length; index++) {
            int digit = kotlin.text.CharsKt.digitOf(text.charAt(index), radix);
            if (digit < 0) {
                return null;
            }
            // Past the coarse bound the bound is tightened once to limit / radix; still below it
            // means the next multiply would overflow.
            if (result < multiplyLimit) {
                if (multiplyLimit != -256204778801521550L) {
                    return null;
                }
                multiplyLimit = limit / radix;
                if (result < multiplyLimit) {
                    return null;
                }
            }
            long shifted = result * radix;
            long digitValue = digit;
            // Rejects the step that would pass limit: "9223372036854775808" reaches shifted
            // -9223372036854775800, below limit + 8, so null.
            if (shifted < limit + digitValue) {
                return null;
            }
            result = shifted - digitValue;
        }
        return negative != 0 ? Long.valueOf(result) : Long.valueOf(-result);
    }
}

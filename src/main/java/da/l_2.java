/*
 * Tests whether a string starts with a prefix, case-sensitively through String.startsWith or
 * otherwise through a case-insensitive regionMatches from offset 0 over the prefix length; e lets
 * bit 2 of mask force the case-sensitive path.
 */
package da;

class l_2 extends k_2 {
    public static final boolean c(String text, int offset, String other, int otherOffset, int length, boolean ignoreCase) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "<this>");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(other, "other");
        return !ignoreCase ? text.regionMatches(offset, other, otherOffset, length) : text.regionMatches(ignoreCase, offset, other, otherOffset, length);
    }

    public static final boolean d(String text, String prefix, boolean ignoreCase) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "<this>");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(prefix, "prefix");
        if (!ignoreCase) {
            return text.startsWith(prefix);
        }
        return c(text, 0, prefix, 0, prefix.length(), ignoreCase);
    }

    public static boolean e(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        // Bit 2 of mask resets ignoreCase to false; mask 0 keeps the given flag.
        if ((mask & 2) != 0) {
            ignoreCase = false;
        }
        return d(text, prefix, ignoreCase);
    }
}

/*
 * Gathers string helpers as static methods, each forwarding its arguments unchanged to the
 * same-named static method of m_2, k_2 or l_2 and returning that result.
 */
package da;

public final class c_2 extends o_2 {
    public static String A(String text, String value, String other, int mask, Object marker) {
        return m_2.A(text, value, other, mask, marker);
    }

    public static CharSequence B(CharSequence sequence) {
        return m_2.B(sequence);
    }

    /**
     * Parses text as a base-10 Long, giving null instead of throwing when it is empty, holds a
     * non-digit or overflows; "-12" gives -12.
     */
    public static Long a(String text) {
        return k_2.a(text);
    }

    /**
     * Bit 2 of mask makes the prefix test case-sensitive whatever ignoreCase says; mask 0 keeps
     * the caller's flag.
     */
    public static boolean e(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        return l_2.e(text, prefix, ignoreCase, mask, marker);
    }

    public static boolean g(CharSequence sequence, CharSequence other, boolean flag, int mask, Object marker) {
        return m_2.g(sequence, other, flag, mask, marker);
    }

    public static int m(CharSequence sequence, char ch, int index, boolean flag, int mask, Object marker) {
        return m_2.m(sequence, ch, index, flag, mask, marker);
    }

    public static String u(String text, String value, String other, int mask, Object marker) {
        return m_2.u(text, value, other, mask, marker);
    }

    public static String w(String text, char ch, String other, int mask, Object marker) {
        return m_2.w(text, ch, other, mask, marker);
    }

    public static String z(String text, char ch, String other, int mask, Object marker) {
        return m_2.z(text, ch, other, mask, marker);
    }
}

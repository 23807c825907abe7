package app.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The user's password as the app keeps it in its preferences ("user_password"): a salted PBKDF2
 * hash, "pbkdf2$iterations$salt$hash" (Base64), never the text. The password checks compare by it.
 */
public class PasswordHash {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int ITERATIONS = 100000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    public static String make(String password) {
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        return "pbkdf2$" + ITERATIONS + "$" + Base64.encodeToString(salt, Base64.NO_WRAP) + "$"
                + Base64.encodeToString(hash(password, salt, ITERATIONS), Base64.NO_WRAP);
    }

    /**
     * Whether the typed password is the one kept. A value that an earlier version kept as text is
     * compared as it is, until the next sign-in keeps its hash.
     */
    public static boolean matches(String password, String kept) {
        String[] parts = kept.split("\\$");
        if (parts.length != 4 || !parts[0].equals("pbkdf2"))
            return kept.equals(password);
        byte[] salt = Base64.decode(parts[2], Base64.NO_WRAP);
        return MessageDigest.isEqual(Base64.decode(parts[3], Base64.NO_WRAP),
                hash(password, salt, Integer.parseInt(parts[1])));
    }

    private static byte[] hash(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

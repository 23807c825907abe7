package app.auth;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/** Helper class to hold the packageName and certHash for a signed package. */
public final class PackageCertInfo {
    /**
     * Null whenever the certificate bytes could not be obtained, so callers must allow for a null
     * hash.
     */
    private final String certHash;
    private final String packageName;

    /** Create PackageCertInfo from a package's Context */
    public PackageCertInfo(Context context) {
        this(context, context.getPackageName());
    }

    /**
     * Unknown packages never make this constructor throw. Both failure paths log under
     * FBA-PackageInfo and leave certHash null.
     */
    private PackageCertInfo(Context context, String packageName) {
        j4.s_2.j(context);
        this.packageName = j4.s_2.g(packageName);

        byte[] bytes = null;
        try {
            bytes = o4.a_2.a(context, this.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            String valueOf = String.valueOf(packageName);
            Log.e(
                    "FBA-PackageInfo",
                    valueOf.length() != 0 ? "no pkg: ".concat(valueOf) : new String("no pkg: "));
            this.certHash = null;
            // The early return keeps the final field assigned exactly once on this path.
            return;
        }

        // Null bytes take the same null-hash route as a missing package, logged with a different
        // message.
        if (bytes != null) {
            this.certHash = o4.i_2.b(bytes, false);
        } else {
            String valueOf2 = String.valueOf(packageName);
            Log.e(
                    "FBA-PackageInfo",
                    valueOf2.length() != 0
                            ? "single cert required: ".concat(valueOf2)
                            : new String("single cert required: "));
            this.certHash = null;
        }
    }

    /** Retrieve the package name for the given package/key */
    public final String getPackageName() {
        return packageName;
    }

    /** Retrieve the certificate hash for the given package/key */
    public final String getCertHash() {
        return certHash;
    }
}

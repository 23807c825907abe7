// Stand-in for the Android SDK's nullness annotation androidx.annotation.RecentlyNonNull (in the SDK's compile-time android.jar, absent
// from the runtime jar and the androidx libraries used here), for app/log's copy of library code.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {
}

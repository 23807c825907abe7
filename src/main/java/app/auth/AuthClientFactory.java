/*
 * Creates the connected client for the auth API by casting the options object to AuthApiOptions
 * and passing it to a new AuthClientImpl.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

final class AuthClientFactory extends h4.a_2.a_3 {

    @Override
    public final h4.a_2.f_2 d(Context context, Looper looper,
                                               j4.e_2 clientSettings, Object o,
                                               i4.d_2 connectionCallbacks, i4.h_2 connectionFailedListener) {
        // If an argument of another type arrives here, the cast throws ClassCastException.
        AuthApiOptions params = ((AuthApiOptions) o);
        return new AuthClientImpl(context, looper, clientSettings, params, connectionCallbacks, connectionFailedListener);
    }
}

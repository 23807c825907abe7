package app.auth;

import android.content.Context;

/** The entry point to the Firebase Auth API from an Android application. */
public final class AuthApi {

    private static final h4.a_2.g_2<AuthServiceClient> REQUEST_FACTORY = new h4.a_2.g_2<>();
    private static final h4.a_2.a_3<AuthServiceClient, AuthApiOptions> CLIENT_FACTORY = new AuthClientFactory();
    /**
     * Ties the API name to CLIENT_FACTORY, which builds an AuthClientImpl from AuthApiOptions for
     * each connection.
     */
    public static final h4.a_2<AuthApiOptions> FIREBASE_AUTH_API =
            new h4.a_2<>("InternalFirebaseAuth.FIREBASE_AUTH_API", CLIENT_FACTORY, REQUEST_FACTORY);


    /**
     * Constructs an API client.
     *
     * @param context a {@link Context}.
     * @param options an available set of options.
     */
    public static AuthApiClient newAuthClient(Context context, AuthApiOptions options) {
        // Returns a new client on every call. Nothing is cached here.
        return new AuthApiClient(context, options);
    }
}

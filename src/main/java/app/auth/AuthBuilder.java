/*
 * Stores an API key after passing it through j4.s_2.g, and build wraps it in a new AuthApiOptions.
 */
package app.auth;

public final class AuthBuilder {

    public AuthBuilder(String apiKey) {
        this.apiKey = j4.s_2.g(apiKey);
    }

    private String apiKey;


    public final AuthApiOptions build(){
         return new AuthApiOptions(apiKey);
    }
}

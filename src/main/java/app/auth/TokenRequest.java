/*
 * Subclass of EndpointRequest that passes url and configurer straight up.
 */
package app.auth;

public final class TokenRequest extends EndpointRequest {

    /**
     * Adds no state or behaviour beyond what EndpointRequest's constructor keeps.
     */
    public TokenRequest(String url, RequestConfigurer body) {
        super(url, body);
    }
}

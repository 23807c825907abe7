/*
 * Subclass of EndpointRequest that passes url and configurer straight up.
 */
package app.auth;

public final class SignUpRequest extends EndpointRequest {

    /**
     * Adds no state or behaviour beyond what EndpointRequest's constructor keeps.
     */
    public SignUpRequest(String url, RequestConfigurer body) {
        super(url, body);
    }
}

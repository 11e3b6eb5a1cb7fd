/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.identityprovider.api;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DefaultUser implements User {

    private String id;
    private String username;
    private Map<String, Object> additionalInformation;
    private List<String> roles;
    private List<String> groups;

    public DefaultUser(String username) {
        this.username = username;
    }
}

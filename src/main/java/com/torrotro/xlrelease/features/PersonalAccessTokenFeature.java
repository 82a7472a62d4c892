package com.torrotro.xlrelease.features;

import org.springframework.stereotype.Component;

/**
 * Whether users may log in with personal access tokens: on, as no setting turns it off.
 */
@Component
public class PersonalAccessTokenFeature {

    public boolean enabled() {
        return true;
    }
}

/*
 * Tests whether a profile reports personal access tokens as enabled, following the state of the
 * feature flag. The resource is built by hand from Mockito mocks, and bob is logged in through the
 * shared login helper. The security context is cleared after each test so the login does not leak
 * into other tests.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.api.v1.forms.UserAccount;
import com.torrotro.xlrelease.domain.UserProfile;
import com.torrotro.xlrelease.features.PersonalAccessTokenFeature;
import com.torrotro.xlrelease.principaldata.PrincipalDataProvider;
import com.torrotro.xlrelease.principaldata.UserData;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.Users;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class ProfileResourceTest {
    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void personalAccessTokensAreOffWhenTheFeatureIsOff() {
        UserProfileService profiles = mock(UserProfileService.class);
        // thenAnswer builds a new profile on each lookup, so one call's changes never carry over
        // to the next.
        when(profiles.findByUsername("bob")).thenAnswer(invocation -> new UserProfile("bob"));
        Users users = mock(Users.class);
        when(users.userExistsInRepository("bob")).thenReturn(true);
        PrincipalDataProvider principalData = mock(PrincipalDataProvider.class);
        when(principalData.getUserData("bob")).thenReturn(UserData.NOT_FOUND);
        PersonalAccessTokenFeature feature = mock(PersonalAccessTokenFeature.class);
        // Collaborators passed as null are ones these calls are expected not to touch.
        ProfileResource resource = new ProfileResource(profiles, null, users, null, null, principalData, feature);
        ReleaseResourceTest.login("bob");

        // An unstubbed mock's enabled() returns false, so both reading and saving the profile
        // report the tokens as off.
        assertEquals(false, resource.getProfile().isPersonalAccessTokenEnabled());
        assertEquals(false, resource.saveProfile(new UserAccount()).isPersonalAccessTokenEnabled());
        // Turning the mocked feature on is reflected on the next profile read.
        when(feature.enabled()).thenReturn(true);
        assertEquals(true, resource.getProfile().isPersonalAccessTokenEnabled());
    }
}

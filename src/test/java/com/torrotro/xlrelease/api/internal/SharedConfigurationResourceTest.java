/*
 * Checks that testing the connection of a stored shared configuration, and autoconfiguring it,
 * needs the right to edit that configuration, and that an allowed test uses the stored password.
 * The test builds a real PermissionChecker over a PermissionEnforcer with a mocked RoleService,
 * and a real SharedConfigurationService over a mocked repository that returns one stored
 * configuration. The status and autoconfig services are mocks, so the test can see what reaches
 * them. First bob is refused and nothing reaches the mocks. Then admin is let through, and the
 * configuration passed to checkStatus is captured to read its password.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ConfigurationAutoconfigService;
import com.torrotro.xlrelease.service.SharedConfigurationService;
import com.torrotro.xlrelease.service.SharedConfigurationStatusService;
import com.torrotro.xlrelease.views.ConfigurationView;
import com.torrotro.xlrelease.views.converters.ConfigurationItemViewConverter;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

class SharedConfigurationResourceTest {
    /**
     * Clears the thread's security context so that a login made in one test does not carry over
     * into the next test on the same thread.
     */
    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void onlyWhoMayEditAStoredConfigurationTestsItWithItsStoredPassword() throws Exception {
        // Gives PasswordEncrypter a fresh random AES key before any password property is set; the
        // key only needs to last for this test.
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        Configuration stored = Type.valueOf("xlrelease.SampleServer").getDescriptor().newInstance("Configuration/Custom/Configuration1");
        stored.setProperty("password", "s3cret");
        ConfigurationRepository configurations = mock(ConfigurationRepository.class);
        when(configurations.read(stored.getId())).thenReturn(stored);
        // No user but the admin has a role.
        PermissionChecker checker = new PermissionChecker(new PermissionEnforcer(mock(RoleService.class), null), null, null, null, null, null);
        SharedConfigurationStatusService status = mock(SharedConfigurationStatusService.class);
        ConfigurationAutoconfigService autoconfig = mock(ConfigurationAutoconfigService.class);
        ConfigurationItemViewConverter converter = new ConfigurationItemViewConverter(configurations);
        SharedConfigurationResource resource = new SharedConfigurationResource(new SharedConfigurationService(null, configurations, null, checker), checker,
                converter, status, autoconfig);
        // The view starts from the stored configuration and only its url is then changed, so the
        // service receives an edited configuration while the password it tests must still be the
        // stored one.
        ConfigurationView view = converter.toView(stored);
        view.getProperties().put("url", "https://127.0.0.1:1");

        ReleaseResourceTest.login("bob");
        assertThrows(PermissionDeniedException.class, () -> resource.checkConnection(view));
        assertThrows(PermissionDeniedException.class, () -> resource.autoconfigure(view));
        // Shows that bob is refused before either the status service or the autoconfig service is
        // called.
        verifyNoInteractions(status, autoconfig);

        ReleaseResourceTest.login("admin");
        resource.checkConnection(view);
        // Captures the configuration handed to checkStatus so its password can be compared with
        // the stored "s3cret".
        ArgumentCaptor<Configuration> tested = ArgumentCaptor.forClass(Configuration.class);
        verify(status).checkStatus(tested.capture());
        assertEquals("s3cret", tested.getValue().getProperty("password"));
    }
}

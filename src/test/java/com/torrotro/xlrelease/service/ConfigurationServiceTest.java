/*
 * Runs ConfigurationService over a SQL configuration repository on a fresh H2 database and records
 * every published event in a list, so the test can check the order of created, updated and deleted
 * events. The single test walks one settings id through its whole life. It reads defaults before
 * anything is saved, saves for the first time, updates while keeping a masked value, deletes, and
 * then deletes again, which fails.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.domain.BaseSettings;
import com.torrotro.xlrelease.domain.events.ConfigurationCreatedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationDeletedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationUpdatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.repository.sql.SqlConfigurationRepository;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigurationServiceTest {
    private static final String ID = "Configuration/settings/SampleSettings";

    /**
     * The event bus below fills this list in publish order, so indexes 0, 1 and 2 hold the first
     * three events.
     */
    private final List<XLReleaseEvent> events = new ArrayList<>();
    private final ConfigurationService service;

    ConfigurationServiceTest() throws NoSuchAlgorithmException {
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql", "db/xlr-configuration.sql").run();
        // A fresh AES key is given to PasswordEncrypter before the repository is built. The
        // constructor declares the checked exception instead of catching it.
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        service = new ConfigurationService(new SqlConfigurationRepository(jdbcTemplate, new Sequences(jdbcTemplate)), new XLReleaseEventBus() {
            @Override
            public void publish(XLReleaseEvent event) {
                events.add(event);
            }
        });
    }

    @Test
    void settingsReadWithDefaultsUntilSavedThenUpdatedAndDeleted() {
        // Reading an id that was never saved gives the type's defaults instead of throwing. Only
        // an unknown settings type throws.
        SampleSettings defaults = (SampleSettings) service.read(ID);
        assertEquals(30, defaults.timeout);
        assertThrows(NotFoundException.class, () -> service.read("Configuration/settings/NoSuchSettings"));
        assertTrue(service.getSystemSettings().stream().anyMatch(SampleSettings.class::isInstance));

        defaults.timeout = 60;
        defaults.apiKey = "k3y";
        // The first save of this id publishes a created event.
        service.saveSettings(List.<BaseSettings>of(defaults));
        assertInstanceOf(ConfigurationCreatedEvent.class, events.get(0));
        SampleSettings masked = (SampleSettings) service.read(ID);
        // Sending the mask value as apiKey keeps the value already stored, while the new timeout
        // of 90 is written. This counts as an update, not a create.
        masked.apiKey = PasswordVerificationUtils.PASSWORD_MASK();
        masked.timeout = 90;
        service.createOrUpdate(masked);
        assertInstanceOf(ConfigurationUpdatedEvent.class, events.get(1));
        SampleSettings stored = (SampleSettings) service.read(ID);
        assertEquals(90, stored.timeout);
        assertEquals("k3y", stored.apiKey);

        service.delete(ID);
        assertInstanceOf(ConfigurationDeletedEvent.class, events.get(2));
        // After delete, reading gives the defaults again, so timeout is back to 30. Deleting a
        // second time throws because nothing is stored.
        assertEquals(30, ((SampleSettings) service.read(ID)).timeout);
        assertThrows(NotFoundException.class, () -> service.delete(ID));
    }
}

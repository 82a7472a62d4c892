/*
 * Runs the shared configuration service against a fresh in-memory H2 database built from the
 * release migration scripts, using a real SQL configuration repository. Passwords are encrypted
 * with a newly generated AES key, and an event bus override records each published event in a list
 * instead of dispatching it. One test takes a server configuration through create, update,
 * lookups, duplicate and delete, checking the raw stored row, the recorded events and how a masked
 * password is handled. The other test checks that a runner with runner type digital.ai cannot be
 * deleted by a user the permission checker does not grant.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.events.ConfigurationCreatedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationDeletedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationUpdatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.runner.RemoteJobRunner;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.repository.sql.SqlConfigurationRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

class SharedConfigurationServiceTest {
    /**
     * Type of the sample server class, used by the type searches and by the descriptor check, and
     * to build new instances in the helper at the bottom.
     */
    private static final Type SERVER = Type.valueOf(SampleServer.class);

    private final JdbcTemplate jdbcTemplate;
    /**
     * Filled by the event bus override in publication order; tests read the first entry or the
     * last entry to see which event the most recent call published.
     */
    private final List<XLReleaseEvent> events = new ArrayList<>();
    private final SharedConfigurationService service;

    SharedConfigurationServiceTest() throws NoSuchAlgorithmException {
        // The random UUID gives each test instance its own database, and DB_CLOSE_DELAY=-1 keeps
        // the in-memory database alive between the separate connections DriverManagerDataSource
        // opens.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql", "db/xlr-releases.sql", "db/xlr-configuration.sql").run();
        // The encrypter is initialised before any configuration is stored, so the password in the
        // stored content can be encrypted, which the raw-row check below relies on.
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        jdbcTemplate = new JdbcTemplate(dataSource);
        XLReleaseEventBus eventBus = new XLReleaseEventBus() {
            @Override
            public void publish(XLReleaseEvent event) {
                events.add(event);
            }
        };
        // A mock grants no permission: the user is no admin.
        service = new SharedConfigurationService(new CiIdService(), new SqlConfigurationRepository(jdbcTemplate, new Sequences(jdbcTemplate)),
                eventBus, mock(PermissionChecker.class));
    }

    @Test
    void configurationsAreCreatedUpdatedListedAndDeleted() {
        SampleServer server = server("Jira", "jira-user", "s3cret");
        // The preset id is not kept: the next assertion expects an id generated under
        // Ids.CUSTOM_CONFIGURATION_ROOT followed by "/Configuration".
        server.setId("Configuration/Custom/Chosen");
        Configuration created = service.create(server);
        assertTrue(created.getId().startsWith(Ids.CUSTOM_CONFIGURATION_ROOT + "/Configuration"));
        assertInstanceOf(ConfigurationCreatedEvent.class, events.get(0));
        // Reads the CONTENT column directly to show that the plain password text is not what gets
        // persisted.
        assertFalse(jdbcTemplate.queryForObject("SELECT CONTENT FROM XLR_CONFIGURATIONS WHERE CI_ID = ?", String.class, created.getId()).contains("s3cret"));
        // A second configuration, with a null password, brings the counts below to two and shows
        // that a missing password is accepted.
        service.create(server("Jenkins", "ci", null));

        // Sending the mask as the password makes the update keep the stored password, so "s3cret"
        // is read back while the title changes.
        SampleServer update = server("Jira Cloud", "jira-user", PasswordVerificationUtils.PASSWORD_MASK());
        service.update(created.getId(), update);
        SampleServer read = (SampleServer) service.findById(created.getId());
        assertEquals("Jira Cloud", read.getTitle());
        assertEquals("s3cret", read.password);
        assertInstanceOf(ConfigurationUpdatedEvent.class, events.get(events.size() - 1));

        assertEquals(2, service.findAll().size());
        assertEquals(2, service.searchByTypeInCurrentTenant(SERVER).size());
        assertEquals(List.of(created.getId()), service.searchByTypeAndTitle(SERVER, "Jira Cloud").stream().map(Configuration::getId).toList());
        // The unknown id is skipped rather than raising an error, so only the existing
        // configuration comes back.
        assertEquals(List.of(created.getId()), service.findByIds(List.of(created.getId(), "Configuration/Custom/None")).stream().map(Configuration::getId).toList());
        assertTrue(service.findAllConfigurationDescriptors().stream().anyMatch(descriptor -> descriptor.getType().equals(SERVER)));

        // The duplicate gets a new id, its title gains the " copy" suffix, and username and
        // password are cleared; it is stored, raising the count from two to three.
        SampleServer copy = (SampleServer) service.duplicate(read);
        assertNotEquals(created.getId(), copy.getId());
        assertEquals("Jira Cloud copy", copy.getTitle());
        assertNull(copy.password);
        assertNull(copy.username);
        assertEquals(3, service.findAll().size());

        // After the delete, exists turns false, findById throws NotFoundException and the count
        // drops from three back to two.
        service.delete(created.getId());
        assertFalse(service.exists(created.getId()));
        assertInstanceOf(ConfigurationDeletedEvent.class, events.get(events.size() - 1));
        assertThrows(NotFoundException.class, () -> service.findById(created.getId()));
        assertEquals(2, service.findAll().size());
    }

    @Test
    void onlyAnAdminDeletesADigitalAiRunner() {
        RemoteJobRunner runner = Type.valueOf(RemoteJobRunner.class).getDescriptor().newInstance(null);
        runner.setTitle("Runner");
        // The Map.of literal is copied into a HashMap so the metadata map is mutable.
        runner.setProperty("metadata", new HashMap<>(Map.of("runnerType", "digital.ai")));
        String id = service.create(runner).getId();
        // The delete is refused because the mocked checker grants nothing, and the runner row is
        // still present afterwards.
        assertThrows(PermissionDeniedException.class, () -> service.delete(id));
        assertTrue(service.exists(id));
    }

    /**
     * Builds an unsaved server with a null id so the service assigns one, with a fixed url and the
     * given credentials.
     */
    private static SampleServer server(String title, String username, String password) {
        SampleServer server = SERVER.getDescriptor().newInstance(null);
        server.setTitle(title);
        server.url = "https://example.com";
        server.username = username;
        server.password = password;
        return server;
    }
}

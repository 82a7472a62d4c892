/*
 * Drives ServiceStarter.start against a fresh H2 database, covering both first start and upgrade
 * handling. The starter function wires the starter with the given upgrades and verify-mode flag.
 * The upgrade function builds fake upgrades that only record their version in applied. The version
 * stored for the component before and after a start, read with plain SQL, shows whether upgrades
 * ran. Launch options are static, so they are reset after every test.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plumbing.CurrentVersion;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.RepositoryInitializer;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.spring.JythonBindingsHolder;
import com.torrotro.xlrelease.XLReleaseServerLaunchOptions;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.events.EventListenerRegister;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.initialize.TutorialsFolderInitializer;
import com.torrotro.xlrelease.osgi.OsgiRuntimeLifecycleManager;
import com.torrotro.xlrelease.script.bindings.SecurityApiBinding;
import com.torrotro.xlrelease.upgrade.liquibase.BeforeLiquibaseUpgrade;
import com.typesafe.config.ConfigFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceStarterTest {
    /**
     * A random name gives each test instance its own H2 database; DB_CLOSE_DELAY=-1 keeps it alive
     * between connections.
     */
    private final DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    private final JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
    /**
     * Records doUpgrade calls in the order the upgrader runs them.
     */
    private final List<String> applied = new ArrayList<>();

    @AfterEach
    void resetLaunchOptions() {
        // The launch options are a static instance, so -force-upgrades from one test would
        // otherwise carry over to later ones.
        XLReleaseServerLaunchOptions.setInstance(null);
    }

    @Test
    void firstStartCreatesTheSchemaAndRecordsTheVersionWhichTheNextStartKeeps() {
        // On an empty database the start creates the schema, records CurrentVersion for the
        // component and registers the security binding; the new releases table is still empty.
        starter(false).start();

        assertEquals(CurrentVersion.get(), storedVersion());
        assertTrue(JythonBindingsHolder.getBindings().get(SecurityApiBinding.NAME) instanceof SecurityApiBinding);
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_RELEASES", Integer.class));

        // A second start finds the current version already recorded and keeps it.
        starter(false).start();
        assertEquals(CurrentVersion.get(), storedVersion());
        assertTrue(applied.isEmpty());
    }

    @Test
    void pendingUpgradesAreAppliedInVersionOrderAndTheLastVersionIsRecorded() {
        storeVersion("1.0.0");
        // Forcing upgrades lets them run without a confirmation step.
        XLReleaseServerLaunchOptions.setInstance(XLReleaseServerLaunchOptions.parse("-force-upgrades"));

        // Given stored 1.0.0, only the upgrades above it (1.2.0 and 1.10.0) run, and they run in
        // version order: 1.2.0 before 1.10.0, although "1.10.0" sorts first as a string. The
        // highest applied version becomes the stored one.
        starter(false, upgrade("1.10.0"), upgrade("0.9.0"), upgrade("1.2.0"), upgrade("1.0.0")).start();

        assertEquals(List.of("1.2.0", "1.10.0"), applied);
        assertEquals("1.10.0", storedVersion());
    }

    @Test
    void verifyModeRefusesToStartWhileUpgradesArePending() {
        storeVersion("1.0.0");

        // In verify mode a pending upgrade makes start throw before anything is applied or
        // recorded.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> starter(true, upgrade("1.1.0")).start());

        assertEquals("Upgrade verification failed, run upgrader in apply mode.", refused.getMessage());
        assertTrue(applied.isEmpty());
        assertEquals("1.0.0", storedVersion());
    }

    @Test
    void aRejectedUpgradeSkipsTheRestOfTheStart() {
        storeVersion("1.0.0");

        // No -force-upgrades and no console to confirm on: the upgrade is rejected.
        starter(false, upgrade("1.1.0")).start();

        assertTrue(applied.isEmpty());
        assertEquals("1.0.0", storedVersion());
        // The releases table is missing because the release schema scripts never ran after the
        // rejected upgrade.
        assertFalse(tableExists("XLR_RELEASES"));
    }

    private ServiceStarter starter(boolean verifyMode, Upgrade... upgrades) {
        // Only verifyMode is overridden; every other setting falls back to the default
        // configuration resource.
        XlrConfig config = new XlrConfig(ConfigFactory.parseString("xl.upgrader.verifyMode = " + verifyMode)
                .withFallback(ConfigFactory.parseResources("xl-release-default.conf")));
        // The upgrader receives the upgrades in the order passed, which in one test is
        // deliberately unsorted.
        Upgrader upgrader = new Upgrader(jdbcTemplate, List.of(upgrades));
        // The schema initializers are passed separately: migrations first, then release and
        // configuration tables, then reporting.
        ServiceStarter starter = new ServiceStarter(upgrader, new RepositoryInitializer(upgrader), new XlrServiceManager(), config,
                new MissingTypesChecker(jdbcTemplate), new BeforeLiquibaseUpgrade(dataSource),
                new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql"),
                new XLReleaseDbInitializer(dataSource, "db/xlr-releases.sql", "db/xlr-configuration.sql"),
                new XLReleaseDbInitializer(dataSource, "db/xlr-reporting.sql"),
                new EventListenerRegister(new DefaultListableBeanFactory(), new XLReleaseEventBus()),
                new SecurityApiBinding(new ConfigurationVariableService(jdbcTemplate)), new DatacenterService(), new OsgiRuntimeLifecycleManager(),
                new TutorialsFolderInitializer(null, null) {
                    // Overridden to do nothing, so start does not create tutorial content and
                    // never uses the null constructor arguments.
                    @Override
                    public void initialize() {
                    }
                });
        starter.setApiServices(List.of());
        return starter;
    }

    /**
     * The component name must match the one storeVersion and storedVersion use, so the upgrader
     * compares against that stored row.
     */
    private Upgrade upgrade(String version) {
        return new Upgrade() {
            @Override
            public String getComponent() {
                return "xl-release";
            }

            @Override
            public Version getUpgradeVersion() {
                return Version.valueOf(version);
            }

            @Override
            public void doUpgrade() {
                applied.add(version);
            }
        };
    }

    private void storeVersion(String version) {
        // Only the migrations script runs, which creates the version table but leaves out
        // XLR_RELEASES; aRejectedUpgradeSkipsTheRestOfTheStart relies on that absence.
        new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql").run();
        jdbcTemplate.update("INSERT INTO XLR_COMPONENT_VERSIONS (COMPONENT, VERSION) VALUES (?, ?)", "xl-release", version);
    }

    private String storedVersion() {
        return jdbcTemplate.queryForObject("SELECT VERSION FROM XLR_COMPONENT_VERSIONS WHERE COMPONENT = ?", String.class, "xl-release");
    }

    private boolean tableExists(String table) {
        // H2 stores unquoted table names in upper case, so callers pass the name in upper case.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?", Integer.class, table) > 0;
    }
}

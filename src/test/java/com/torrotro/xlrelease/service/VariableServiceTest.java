/*
 * Wires the variable services over one fresh in-memory H2 database: a configuration repository,
 * release documents, a SQL release repository, an archiving service and an event bus override that
 * records published events. Global, release and folder variable services plus the configuration
 * variable resolver all share the same JdbcTemplate, so what one writes the others read. Three
 * tests cover global variables with placeholder resolution, release variables scanned from task
 * titles and replaced as a set, and folder variables whose lookups walk the folder ancestry. In
 * each test, a password sent back as the mask keeps its stored value.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.ReleaseUpdatedEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.sql.ReleaseDocuments;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.repository.sql.SqlConfigurationRepository;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VariableServiceTest {
    /**
     * SUBFOLDER lies inside FOLDER and the release lies inside SUBFOLDER; the ancestry assertions
     * depend on this nesting.
     */
    private static final String FOLDER = "Applications/Folder1";
    private static final String SUBFOLDER = FOLDER + "/Folder2";
    private static final String RELEASE = SUBFOLDER + "/Release1";

    private final JdbcTemplate jdbcTemplate;
    private final List<XLReleaseEvent> events = new ArrayList<>();
    private final SqlReleaseRepository releases;
    private final VariableService variables;
    private final FolderVariableService folderVariables;
    private final ConfigurationVariableService configurationVariables;

    VariableServiceTest() throws NoSuchAlgorithmException {
        // A random database name per test instance together with DB_CLOSE_DELAY=-1 keeps the
        // in-memory data alive across connections and separate from other tests.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        new XLReleaseDbInitializer(dataSource, "db/xlr-migrations.sql", "db/xlr-releases.sql", "db/xlr-configuration.sql").run();
        PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        jdbcTemplate = new JdbcTemplate(dataSource);
        // A single Sequences instance is handed to every repository and service that takes one, so
        // they all work over the same sequence table.
        Sequences sequences = new Sequences(jdbcTemplate);
        SqlConfigurationRepository configurations = new SqlConfigurationRepository(jdbcTemplate, sequences);
        ReleaseDocuments documents = new ReleaseDocuments(jdbcTemplate, sequences, configurations);
        releases = new SqlReleaseRepository(jdbcTemplate, documents);
        XLReleaseEventBus eventBus = new XLReleaseEventBus() {
            @Override
            public void publish(XLReleaseEvent event) {
                events.add(event);
            }
        };
        // The archiving service is built over the same documents and configurations as the release
        // repository, so archived lookups read the same database.
        variables = new VariableService(jdbcTemplate, sequences, configurations, releases,
                new ArchivingService(jdbcTemplate, documents, configurations), new CiIdService(), eventBus);
        folderVariables = new FolderVariableService(jdbcTemplate, sequences, configurations);
        configurationVariables = new ConfigurationVariableService(jdbcTemplate);
    }

    @Test
    void globalVariablesAreAddedUpdatedDeletedAndResolved() {
        // On a fresh database there is no global variable container yet; the OrEmpty lookup
        // returns an empty one instead of failing.
        assertTrue(variables.findGlobalVariablesOrEmpty().getVariables().isEmpty());
        Variable url = variables.addGlobalVariable(string("global.url", "https://example.com"));
        Variable token = variables.addGlobalVariable(password("global.token", "s3cret"));
        assertTrue(url.getId().startsWith(GlobalVariables.GLOBAL_VARIABLES_ID + "/"));
        // A second global variable with an existing key is rejected with
        // ItemAlreadyExistsException rather than overwriting the first.
        assertThrows(ItemAlreadyExistsException.class, () -> variables.addGlobalVariable(string("global.url", "other")));
        // Keys come back in the order they were added.
        assertEquals(List.of("global.url", "global.token"), variables.findGlobalVariablesOrEmpty().getVariables().stream().map(Variable::getKey).toList());
        // The global variables live in one configuration row under GLOBAL_VARIABLES_ID, and its
        // raw content must not contain the plain password.
        assertFalse(jdbcTemplate.queryForObject("SELECT CONTENT FROM XLR_CONFIGURATIONS WHERE CI_ID = ?", String.class,
                GlobalVariables.GLOBAL_VARIABLES_ID).contains("s3cret"));

        // Updating with the mask as the value leaves the stored secret untouched, as the next
        // assertion checks.
        Variable maskedToken = password("global.token", PasswordVerificationUtils.PASSWORD_MASK());
        maskedToken.setId(token.getId());
        variables.updateGlobalVariable(maskedToken);
        assertEquals("s3cret", variables.findById(token.getId()).getValue());
        Variable newUrl = string("global.url", "https://example.org");
        newUrl.setId(url.getId());
        variables.updateGlobalVariable(newUrl);
        assertEquals("https://example.org", variables.findByIdIncludingArchived(url.getId()).getValue());

        SampleServer server = Type.valueOf(SampleServer.class).getDescriptor().newInstance("Configuration/Custom/Configuration1");
        server.setTitle("Server");
        server.url = "${global.url}/api and ${unknown}";
        configurationVariables.resolve(server);
        assertEquals("https://example.org/api and ${unknown}", server.url);

        variables.deleteGlobalVariable(url.getId());
        assertThrows(NotFoundException.class, () -> variables.findById(url.getId()));
        // Deleting an already deleted id throws NotFoundException; it is not ignored.
        assertThrows(NotFoundException.class, () -> variables.deleteGlobalVariable(url.getId()));
        assertEquals(List.of("global.token"), variables.findGlobalVariablesOrEmpty().getVariables().stream().map(Variable::getKey).toList());
    }

    @Test
    void releaseVariablesAreCreatedUpdatedAndDeleted() {
        // The release is built in memory and only stored after scanning, so the scanned variable
        // must already carry an id under the release.
        Release release = release();
        Task task = release.getPhases().get(0).getTasks().get(0);
        task.setTitle("Deploy ${version} to ${global.env}");
        // Only "version" becomes a new release variable; "global.env" is not turned into one, as
        // the assertion shows.
        List<Variable> scanned = VariablePersistenceHelper.scanAndBuildNewVariables(release, task, new CiIdService());
        assertEquals(List.of("version"), scanned.stream().map(Variable::getKey).toList());
        assertEquals(RELEASE, scanned.get(0).getId().substring(0, RELEASE.length()));
        releases.create(release, null);

        Variable secret = variables.addVariable(releases.findById(RELEASE), password("secret", "s3cret"));
        assertTrue(secret.getId().startsWith(RELEASE + "/Variable"));
        // A second release variable with an existing key throws IllegalArgumentException, unlike
        // the ItemAlreadyExistsException thrown for global and folder variables.
        assertThrows(IllegalArgumentException.class, () -> variables.addVariable(releases.findById(RELEASE), string("secret", "x")));
        assertEquals("s3cret", variables.findById(secret.getId()).getValue());

        Release stored = releases.findById(RELEASE);
        Variable version = string("version", "1.2");
        version.setId(scanned.get(0).getId());
        Variable maskedSecret = password("secret", PasswordVerificationUtils.PASSWORD_MASK());
        maskedSecret.setId(secret.getId());
        Variable added = string("extra", "value");
        // The list has an existing variable with a new value, a masked password and a new variable
        // with no id. The release's variables are replaced by this list, and a ReleaseUpdatedEvent
        // is published last.
        variables.updateReleaseVariables(stored, List.of(version, maskedSecret, added));
        assertInstanceOf(ReleaseUpdatedEvent.class, events.get(events.size() - 1));

        Release updated = releases.findById(RELEASE);
        assertEquals("1.2", updated.getVariablesByKeys().get("version").getValue());
        assertEquals("s3cret", updated.getVariablesByKeys().get("secret").getValue());
        // The variable sent without an id is given one under the release.
        assertTrue(updated.getVariablesByKeys().get("extra").getId().startsWith(RELEASE + "/"));
        assertEquals("1.2", variables.findByIdIncludingArchived(version.getId()).getValue());

        // Sending only "version" removes "secret" and "extra", so looking up the old secret id
        // then throws NotFoundException.
        variables.updateReleaseVariables(updated, List.of(updated.getVariablesByKeys().get("version")));
        assertEquals(List.of("version"), releases.findById(RELEASE).getVariables().stream().map(Variable::getKey).toList());
        assertThrows(NotFoundException.class, () -> variables.findById(secret.getId()));
        // Two entries with the same key in one update are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> variables.updateReleaseVariables(updated, List.of(string("a", "1"), string("a", "2"))));
    }

    @Test
    void folderVariablesAreCreatedUpdatedDeletedAndInherited() {
        Variable top = folderVariables.createFolderVariable(inFolder(string("env", "test"), FOLDER));
        // The same key "env" is allowed again here because it is in a different folder from the
        // first one.
        Variable own = folderVariables.createFolderVariable(inFolder(string("env", "acceptance"), SUBFOLDER));
        Variable token = folderVariables.createFolderVariable(inFolder(password("token", "s3cret"), SUBFOLDER));
        assertTrue(own.getId().startsWith(SUBFOLDER + "/Variable"));
        // Repeating a key inside the same folder throws ItemAlreadyExistsException.
        assertThrows(ItemAlreadyExistsException.class, () -> folderVariables.createFolderVariable(inFolder(string("env", "x"), FOLDER)));

        // From SUBFOLDER the lookup gathers all three variables across both folders, and for the
        // shared key "env" the subfolder's "acceptance" wins over the parent's "test".
        assertEquals("acceptance", folderVariables.getAllFromAncestry(SUBFOLDER).getVariablesByKeys().get("env").getValue());
        assertEquals(3, folderVariables.getAllFromAncestry(SUBFOLDER).getVariables().size());
        // Asked for FOLDER, it returns only the variable defined in FOLDER itself, not the one in
        // its subfolder.
        assertEquals(List.of(top.getId()), folderVariables.getAllFromImmediateParent(FOLDER).getVariables().stream().map(Variable::getId).toList());
        assertEquals(SUBFOLDER, folderVariables.findById(token.getId()).getFolderId());

        Variable maskedToken = inFolder(password("token", PasswordVerificationUtils.PASSWORD_MASK()), SUBFOLDER);
        maskedToken.setId(token.getId());
        folderVariables.updateFolderVariable(maskedToken);
        assertEquals("s3cret", folderVariables.findById(token.getId()).getValue());
        Variable renamed = inFolder(string("stage", "production"), SUBFOLDER);
        renamed.setId(own.getId());
        // Renaming "env" to "stage" in SUBFOLDER means "env" now resolves to the parent's "test".
        folderVariables.updateFolderVariable(renamed);
        assertEquals("production", folderVariables.getAllFromAncestry(SUBFOLDER).getVariablesByKeys().get("stage").getValue());
        assertEquals("test", folderVariables.getAllFromAncestry(SUBFOLDER).getVariablesByKeys().get("env").getValue());
        Variable moved = inFolder(string("stage", "x"), FOLDER);
        moved.setId(own.getId());
        // Changing the folder of an existing variable is refused with
        // Checks.IncorrectArgumentException.
        assertThrows(Checks.IncorrectArgumentException.class, () -> folderVariables.updateFolderVariable(moved));

        folderVariables.deleteFolderVariable(own.getId());
        assertThrows(NotFoundException.class, () -> folderVariables.findById(own.getId()));
        // A second delete of the same id throws NotFoundException, and the renamed key no longer
        // appears in the ancestry.
        assertThrows(NotFoundException.class, () -> folderVariables.deleteFolderVariable(own.getId()));
        assertNull(folderVariables.getAllFromAncestry(SUBFOLDER).getVariablesByKeys().get("stage"));
    }

    /**
     * Builds an unsaved planned release with one phase and one task, each id nested under the one
     * above it.
     */
    private static Release release() {
        Release release = create(Release.class, RELEASE);
        release.setTitle("Release");
        release.setStatus(ReleaseStatus.PLANNED);
        Phase phase = create(Phase.class, RELEASE + "/Phase1");
        phase.setTitle("Phase");
        release.addPhase(phase, 0);
        Task task = create(Task.class, phase.getId() + "/Task1");
        phase.addTask(task, 0);
        return release;
    }

    /**
     * Sets the folder id and returns the same variable so calls can be chained.
     */
    private static Variable inFolder(Variable variable, String folderId) {
        variable.setFolderId(folderId);
        return variable;
    }

    /**
     * A null id leaves id assignment to the service that stores the variable.
     */
    private static Variable string(String key, String value) {
        StringVariable variable = create(StringVariable.class, null);
        variable.setKey(key);
        variable.setValue(value);
        return variable;
    }

    private static Variable password(String key, String value) {
        PasswordStringVariable variable = create(PasswordStringVariable.class, null);
        variable.setKey(key);
        variable.setValue(value);
        return variable;
    }

    /**
     * Creates an instance through the type descriptor with the given id, which may be null.
     */
    private static <T extends ConfigurationItem> T create(Class<T> type, String id) {
        return Type.valueOf(type).getDescriptor().newInstance(id);
    }
}

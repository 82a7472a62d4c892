/*
 * Starts one in-memory LDAP directory for all tests, holding a person in a group, and builds LDAP
 * settings that point at it. One test sets up a server home with those settings, then checks the
 * login answers over HTTP and the profile made from directory data. The other builds only the LDAP
 * and principal data beans in a Spring context, then checks the data they read and its caching.
 */
package com.torrotro.xlrelease;

import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.principaldata.PrincipalDataProvider;
import com.torrotro.xlrelease.principaldata.PrincipalDataProviderFactoryBean;
import com.torrotro.xlrelease.spring.configuration.LdapConfiguration;
import com.typesafe.config.ConfigFactory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Users of an in-memory LDAP directory log in through the security chain, and their data is read and cached. */
class LdapTest {
    /**
     * The opening of the refusal text for a user who authenticated but found no license seat.
     */
    private static final String NO_SEATS = "There are no available seats left under your Release license.";
    private static InMemoryDirectoryServer directory;

    @TempDir
    Path temp;

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system pick a free loopback port, and settings reads the actual one with
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        // Entries are added parent first, since each needs its parent in the tree;
        // extensibleObject lets the group carry a mail attribute.
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        directory.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe", "sn: Doe",
                "displayName: John Doe", "mail: jdoe@example.com", "userPassword: Secret123");
        directory.add("dn: cn=devs,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "objectClass: extensibleObject", "cn: devs",
                "member: uid=jdoe,ou=people,dc=example,dc=com", "mail: devs@example.com");
        directory.startListening();
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    private static Map<String, Object> settings() {
        String prefix = "xl.security.auth.providers.ldap.";
        // The search bases are relative to the base DN in the URL, so people are searched under
        // the people unit of that base.
        return Map.of(prefix + "url", "ldap://127.0.0.1:" + directory.getListenPort() + "/dc=example,dc=com",
                prefix + "userSearch.searchBase", "ou=people", prefix + "groupSearch.searchBase", "ou=groups");
    }

    @Test
    void aDirectoryUserIsAuthenticatedAndThenRefusedASeatWhileBadCredentialsAreRefused() throws Exception {
        ServerHome home = new ServerHome(temp);
        // Runs the non-interactive set-up first, which must exit with 0 before the home can start.
        assertEquals(0, home.run(SetupWizardTest.SIMPLE_SETUP, "-setup").exitCode());
        int port = ServerHome.freePort();
        home.configure("http.port", String.valueOf(port));
        StringBuilder conf = new StringBuilder();
        // Each setting becomes a key = "value" line of the server's configuration file.
        settings().forEach((key, value) -> conf.append(key).append(" = \"").append(value).append("\"\n"));
        Files.writeString(home.path("conf/xl-release.conf"), conf);
        Process server = home.start(true);
        try {
            home.awaitOutput(server, "Release has started on port " + port);
            HttpClientSession client = new HttpClientSession(port);
            HttpResponse<String> directoryUser = client.login("{\"username\":\"jdoe\",\"password\":\"Secret123\"}");
            // Good directory credentials pass authentication, but the login is still refused with
            // 401, and the no-seats text tells it apart from the wrong password below.
            assertEquals(401, directoryUser.statusCode());
            assertTrue(directoryUser.body().startsWith(NO_SEATS), directoryUser.body());
            HttpResponse<String> wrongPassword = client.login("{\"username\":\"jdoe\",\"password\":\"wrong\"}");
            assertEquals(401, wrongPassword.statusCode());
            assertFalse(wrongPassword.body().contains(NO_SEATS));
            // A user unknown to the directory is refused too.
            assertEquals(401, client.login("{\"username\":\"nobody\",\"password\":\"Secret123\"}").statusCode());
            // The first login made the user's profile from the directory's data.
            String profile = new HttpClientSession(port, "admin", "secret").send("GET", "/api/v1/users/jdoe", null).body();
            assertTrue(profile.contains("\"email\":\"jdoe@example.com\"") && profile.contains("\"fullName\":\"John Doe\""), profile);
        } finally {
            // The server is stopped even when a check fails, and it gets up to a minute to exit.
            server.destroy();
            server.waitFor(60, TimeUnit.SECONDS);
        }
    }

    @Test
    void directoryDataIsReadThroughThePrincipalDataProviderAndCached() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The LDAP settings go first among the property sources, so they take precedence over
            // any other source.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("ldap", settings()));
            context.registerBean(XlrConfig.class, () -> new XlrConfig(ConfigFactory.empty()));
            context.register(LdapConfiguration.class, PrincipalDataProviderFactoryBean.class);
            context.refresh();
            PrincipalDataProvider principals = context.getBean(PrincipalDataProvider.class);

            assertEquals("John Doe", principals.getUserData("jdoe").getFullName());
            assertEquals("jdoe@example.com", principals.getUserData("jdoe").getEmail());
            assertEquals("devs@example.com", principals.getGroupEmail("devs"));
            // Group membership becomes an authority named after the group with a ROLE_ prefix,
            // compared ignoring case.
            assertTrue(principals.getAuthorities("jdoe").stream().anyMatch(authority -> authority.getAuthority().equalsIgnoreCase("ROLE_DEVS")));
            assertFalse(principals.getUserData("nobody").isFound());

            directory.modify("uid=jdoe,ou=people,dc=example,dc=com", new Modification(ModificationType.REPLACE, "mail", "john@example.com"));
            // After the mail changes in the directory, the old value still comes back, which shows
            // that user data is cached.
            assertEquals("jdoe@example.com", principals.getUserData("jdoe").getEmail());
            // Invalidating the user makes the next read go back to the directory and see the new
            // mail.
            principals.invalidate("jdoe");
            assertEquals("john@example.com", principals.getUserData("jdoe").getEmail());
        }
    }
}

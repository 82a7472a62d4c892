/*
 * Starts the server. main parses the launch options and exits with code 1 on bad ones. It then
 * checks the JVM options, prints the release information and prepares the configuration before
 * start builds the Spring application with the web initializer. The bean methods give the context
 * the objects returned by the configuration getInstance methods, the JSON mapper factory and a
 * JAX-RS Jackson provider that also accepts text/html.
 */
package com.torrotro.xlrelease;

import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.spring.configuration.Jackson3ObjectMapperFactoryBean;
import com.torrotro.xlrelease.spring.configuration.XlrWebApplicationInitializer;

import jakarta.ws.rs.core.MediaType;

import java.io.File;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.jakarta.rs.json.JacksonJsonProvider;

/**
 * The server's entry point: reads the launch options, checks the JVM options, prepares the
 * configuration (running the setup when asked or when there is none) and starts the application
 * from the server's home, the working directory.
 */
@SpringBootApplication(scanBasePackages = "com.torrotro", excludeName = {
        "org.springframework.boot.security.autoconfigure.SecurityAutoConfiguration",
        "org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration",
        "org.springframework.boot.security.autoconfigure.web.servlet.ServletWebSecurityAutoConfiguration",
        "org.springframework.boot.security.autoconfigure.web.servlet.SecurityFilterAutoConfiguration",
        "org.springframework.boot.security.autoconfigure.actuate.web.servlet.ManagementWebSecurityAutoConfiguration",
        "org.springframework.boot.jackson.autoconfigure.JacksonAutoConfiguration",
        "org.springframework.boot.http.converter.autoconfigure.HttpMessageConvertersAutoConfiguration",
        "org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration",
        "org.springframework.boot.jdbc.autoconfigure.DataSourceTransactionManagerAutoConfiguration",
        "org.springframework.boot.jdbc.autoconfigure.JdbcTemplateAutoConfiguration"
})
public class XLReleaseBootstrapper {
    // A relative path, resolved against the working directory, which is why the server must be
    // started from its home.
    public static final String SERVER_CONFIG_FILE = "conf/xl-release-server.conf";

    public static String PRODUCT_DIGITALAI() {
        return "Release";
    }

    public static void main(String[] args) {
        XLReleaseServerLaunchOptions launchOptions;
        try {
            // An unknown option or an option missing its value ends here with the message and
            // usage on standard error.
            launchOptions = XLReleaseServerLaunchOptions.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // System.exit does not return normally; the return only satisfies definite assignment
            // of launchOptions for the compiler.
            return;
        }
        // The JVM options are checked before any configuration file is read or written.
        ReleaseServer.verifyAddOpens();
        ReleaseServer.outputReleaseInfo();
        // prepareConfigs must finish before start, which runs the application with the
        // configuration it prepared.
        new ReleaseServer(launchOptions, new ServerConfigFile(new File(SERVER_CONFIG_FILE))).prepareConfigs();
        // start is called without arguments, so the command line reaches only the launch option
        // parser and not Spring.
        start();
    }

    /** Starts the application with the configuration prepared by {@link ReleaseServer}. */
    public static ConfigurableApplicationContext start(String... properties) {
        SpringApplication application = new SpringApplication(XLReleaseBootstrapper.class);
        application.addInitializers(new XlrWebApplicationInitializer());
        // The properties become the application's arguments, so Spring Boot reads entries of the
        // form --name=value among them as command-line properties.
        return application.run(properties);
    }

    @Bean
    public ServerConfiguration serverConfiguration() {
        // The bean is the object getInstance returns, not a new one built by the context.
        return ServerConfiguration.getInstance();
    }

    @Bean
    public XlrConfig xlrConfig() {
        return XlrConfig.getInstance();
    }

    @Bean
    public Jackson3ObjectMapperFactoryBean jsonMapper() {
        // Spring registers what a FactoryBean produces, not the factory, as the bean of this name.
        return new Jackson3ObjectMapperFactoryBean();
    }

    /**
     * Reads and writes the JSON of the REST resources with the server's mapper; the upload resource
     * answers its JSON as text/html.
     */
    @Bean
    public JacksonJsonProvider jacksonJsonProvider(JsonMapper jsonMapper) {
        // The anonymous subclass changes only which media types the provider claims; reading and
        // writing stay with the mapper passed in.
        return new JacksonJsonProvider(jsonMapper) {
            @Override
            protected boolean hasMatchingMediaType(MediaType mediaType) {
                return super.hasMatchingMediaType(mediaType) || MediaType.TEXT_HTML_TYPE.isCompatible(mediaType);
            }
        };
    }
}

/*
 * Declares the server's Spring Security parts as beans: an authorization rule, filters for basic
 * auth, personal tokens, runner tokens and form login, session limits, remember-me, logout, CSRF
 * cookie handling and an HTTP firewall. Beans that need one another are wired by calling the other
 * @Bean methods; because the class is a full @Configuration, those calls return the container's
 * singleton, so one entry point, one remember-me service and one session registry are shared.
 * Beans marked defaultAuth exist only under that profile, and no bean outside the profile calls
 * one inside it, so the rest still works when the profile is off.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plumbing.LogbackAccessSecurityAttributesSaveFilter;
import com.torrotro.deployit.plumbing.authentication.CsrfSecurityRequestMatcher;
import com.torrotro.deployit.plumbing.authentication.Http401AuthenticationEntryPoint;
import com.torrotro.deployit.plumbing.authentication.ReleaseAuthenticationFailureHandler;
import com.torrotro.deployit.plumbing.authentication.SessionExpiredLogoutHandler;
import com.torrotro.deployit.plumbing.authentication.UsernamePasswordAuthenticationFilter;
import com.torrotro.deployit.plumbing.authentication.WithoutRedirectLoginSuccessHandler;
import com.torrotro.deployit.plumbing.authentication.WithoutRedirectLogoutSuccessHandler;
import com.torrotro.deployit.plumbing.authorization.LoginAuthorizationManager;
import com.torrotro.xlrelease.authentication.XlPersistentTokenRememberMeServices;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.repository.CustomPersistentTokenRepository;
import com.torrotro.xlrelease.security.filter.PATAuthenticationFilter;
import com.torrotro.xlrelease.security.filter.ReleaseBasicAuthenticationFilter;
import com.torrotro.xlrelease.security.filter.RunnerAuthenticationFilter;
import com.torrotro.xlrelease.service.UserLastActiveActorService;
import com.torrotro.xlrelease.service.UserProfileService;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authorization.AuthenticatedAuthorizationManager;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.authorization.AuthorizationManagers;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessEventPublishingLogoutHandler;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter;
import org.springframework.security.web.authentication.session.CompositeSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.ConcurrentSessionControlAuthenticationStrategy;
import org.springframework.security.web.authentication.session.RegisterSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionFixationProtectionStrategy;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfLogoutHandler;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.security.web.firewall.HttpStatusRequestRejectedHandler;
import org.springframework.security.web.firewall.RequestRejectedHandler;
import org.springframework.security.web.firewall.StrictHttpFirewall;
import org.springframework.security.web.session.ConcurrentSessionFilter;

@Configuration
public class ReleaseSecurityConfiguration {
    private final AuthenticationManager authenticationManager;
    private final AuthenticationManager runnerAuthenticationManager;
    private final UserDetailsService userDetailsService;
    private final UserProfileService userProfileService;
    private final UserLastActiveActorService userLastActiveActorService;
    private final CustomPersistentTokenRepository customPersistentTokenRepository;
    private final ServerConfiguration serverConfiguration;
    private final SessionRegistry sessionRegistry;
    private final XlrConfig xlrConfig;

    @Autowired
    public ReleaseSecurityConfiguration(@Qualifier("authenticationManager") AuthenticationManager authenticationManager, @Qualifier("runnerAuthenticationManager") AuthenticationManager runnerAuthenticationManager, UserDetailsService userDetailsService, UserProfileService userProfileService, UserLastActiveActorService userLastActiveActorService, CustomPersistentTokenRepository customPersistentTokenRepository, ServerConfiguration serverConfiguration, SessionRegistry sessionRegistry, XlrConfig xlrConfig) {
        this.authenticationManager = authenticationManager;
        this.runnerAuthenticationManager = runnerAuthenticationManager;
        this.userDetailsService = userDetailsService;
        this.userProfileService = userProfileService;
        this.userLastActiveActorService = userLastActiveActorService;
        this.customPersistentTokenRepository = customPersistentTokenRepository;
        this.serverConfiguration = serverConfiguration;
        this.sessionRegistry = sessionRegistry;
        this.xlrConfig = xlrConfig;
    }

    @Bean
    public LoginAuthorizationManager<Object> loginAuthorizationManager() {
        return new LoginAuthorizationManager<>(userProfileService, userLastActiveActorService);
    }

    @Bean
    public AuthenticatedAuthorizationManager<Object> authenticatedAuthorizationManager() {
        return new AuthenticatedAuthorizationManager<>();
    }

    @Bean
    public AuthorizationManager<Object> releaseAuthorizationManager() {
        // Both parts must agree: a request that is not authenticated, or that
        // LoginAuthorizationManager denies, is denied. Calling the two bean methods here returns
        // their singletons, not new objects.
        return AuthorizationManagers.allOf(authenticatedAuthorizationManager(), loginAuthorizationManager());
    }

    @Bean
    public Http401AuthenticationEntryPoint http401AuthenticationEntryPoint() {
        // Every filter that calls http401AuthenticationEntryPoint() gets this one instance with
        // the realm already set, so changing the realm here changes it for basic, personal-token
        // and runner authentication alike.
        Http401AuthenticationEntryPoint http401AuthenticationEntryPoint = new Http401AuthenticationEntryPoint();
        http401AuthenticationEntryPoint.setRealmName("XLRelease");
        return http401AuthenticationEntryPoint;
    }

    @Bean
    public ReleaseBasicAuthenticationFilter basicAuthenticationFilter() {
        return new ReleaseBasicAuthenticationFilter(authenticationManager, http401AuthenticationEntryPoint());
    }

    @Bean
    public PATAuthenticationFilter patAuthenticationFilter() {
        // Uses the same main authentication manager and entry point as basic auth; only the filter
        // type and the string argument differ.
        return new PATAuthenticationFilter(authenticationManager, http401AuthenticationEntryPoint(), "x-release-personal-token");
    }

    @Bean
    @Profile("defaultAuth")
    public UsernamePasswordAuthenticationFilter formLoginFilter() {
        UsernamePasswordAuthenticationFilter usernamePasswordAuthenticationFilter = new UsernamePasswordAuthenticationFilter();
        usernamePasswordAuthenticationFilter.setAuthenticationManager(authenticationManager);
        usernamePasswordAuthenticationFilter.setSessionAuthenticationStrategy(sessionAuthenticationStrategy());
        usernamePasswordAuthenticationFilter.setRememberMeServices(rememberMeServices());
        usernamePasswordAuthenticationFilter.setAuthenticationSuccessHandler(withoutRedirectLoginSuccessHandler());
        usernamePasswordAuthenticationFilter.setAuthenticationFailureHandler(releaseAuthenticationFailureHandler());
        return usernamePasswordAuthenticationFilter;
    }

    @Bean
    public ConcurrentSessionFilter concurrentSessionFilter() {
        // When the registry marks a session as expired, these handlers run in list order: the
        // security context is cleared first, then SessionExpiredLogoutHandler runs.
        ConcurrentSessionFilter concurrentSessionFilter = new ConcurrentSessionFilter(sessionRegistry);
        concurrentSessionFilter.setLogoutHandlers(Arrays.<LogoutHandler>asList(securityContextLogoutHandler(), sessionExpiredLogoutHandler()));
        return concurrentSessionFilter;
    }

    @Bean
    public LogbackAccessSecurityAttributesSaveFilter logbackAccessSecurityAttributesSaveFilter() {
        return new LogbackAccessSecurityAttributesSaveFilter();
    }

    @Bean
    @Profile("defaultAuth")
    public RememberMeAuthenticationFilter rememberMeFilter() {
        // Shares the rememberMeServices singleton with form login and logout, so the cookie issued
        // at login is the one checked here.
        return new RememberMeAuthenticationFilter(authenticationManager, rememberMeServices());
    }

    @Bean
    @Profile("defaultAuth")
    public LogoutFilter logoutFilter() {
        // The handlers after the success handler run in the listed order (remember-me service,
        // CSRF token clearing, logout event publishing) before the success handler answers.
        return new LogoutFilter(withoutRedirectLogoutSuccessHandler(),
                rememberMeServices(),
                csrfLogoutHandler(),
                logoutEventPublishingLogoutHandler());
    }

    @Bean
    @Profile("defaultAuth")
    public XlPersistentTokenRememberMeServices rememberMeServices() {
        // The key and token lifetime are read from XlrConfig once, when the bean is created, so
        // changing them takes a new context; the parameter and cookie names are fixed here.
        XlPersistentTokenRememberMeServices rememberMeServices = new XlPersistentTokenRememberMeServices(xlrConfig.server_session_remember_me_key(),
                userDetailsService, customPersistentTokenRepository, serverConfiguration);
        rememberMeServices.setParameter("rememberMe");
        rememberMeServices.setCookieName("REMEMBER_ME_XLR");
        rememberMeServices.setTokenValiditySeconds(xlrConfig.server_session_remember_me_token_validity_seconds());
        return rememberMeServices;
    }

    @Bean
    @Primary
    public CompositeSessionAuthenticationStrategy sessionAuthenticationStrategy() {
        // Order matters: concurrent session control runs first, so a login over the limit is
        // refused or an older session expired before anything else; fixation protection then gives
        // the session a new id; registration comes last, so the registry records that new id.
        // @Primary makes this the strategy injected by type, since its three parts are also
        // SessionAuthenticationStrategy beans.
        return new CompositeSessionAuthenticationStrategy(Arrays.<SessionAuthenticationStrategy>asList(
                concurrentSessionControlAuthenticationStrategy(),
                sessionFixationProtectionStrategy(),
                registerSessionAuthenticationStrategy()
        ));
    }

    @Bean
    public ConcurrentSessionControlAuthenticationStrategy concurrentSessionControlAuthenticationStrategy() {
        ConcurrentSessionControlAuthenticationStrategy concurrentSessionControlAuthenticationStrategy = new ConcurrentSessionControlAuthenticationStrategy(sessionRegistry);
        // Example: with a maximum of 2 and a user already holding two sessions, a third login is
        // refused when exception-if-exceeded is true; otherwise that user's least recently used
        // session is expired. A maximum of -1 removes the limit.
        concurrentSessionControlAuthenticationStrategy.setMaximumSessions(xlrConfig.server_session_maximum_sessions());
        concurrentSessionControlAuthenticationStrategy.setExceptionIfMaximumExceeded(xlrConfig.server_session_exception_if_maximum_exceeded());
        return concurrentSessionControlAuthenticationStrategy;
    }

    @Bean
    public SessionFixationProtectionStrategy sessionFixationProtectionStrategy() {
        return new SessionFixationProtectionStrategy();
    }

    @Bean
    public RegisterSessionAuthenticationStrategy registerSessionAuthenticationStrategy() {
        // Shares sessionRegistry with the concurrency strategy and ConcurrentSessionFilter, so
        // sessions registered here are the ones counted and expired there.
        return new RegisterSessionAuthenticationStrategy(sessionRegistry);
    }

    @Bean
    public SecurityContextLogoutHandler securityContextLogoutHandler() {
        return new SecurityContextLogoutHandler();
    }

    @Bean
    public SessionExpiredLogoutHandler sessionExpiredLogoutHandler() {
        return new SessionExpiredLogoutHandler();
    }

    @Bean
    @Profile("defaultAuth")
    public WithoutRedirectLogoutSuccessHandler withoutRedirectLogoutSuccessHandler() {
        return new WithoutRedirectLogoutSuccessHandler();
    }

    @Bean
    @Profile("defaultAuth")
    public WithoutRedirectLoginSuccessHandler withoutRedirectLoginSuccessHandler() {
        return new WithoutRedirectLoginSuccessHandler();
    }

    @Bean
    @Profile("defaultAuth")
    public ReleaseAuthenticationFailureHandler releaseAuthenticationFailureHandler() {
        return new ReleaseAuthenticationFailureHandler();
    }

    @Bean
    @Profile("defaultAuth")
    public LogoutSuccessEventPublishingLogoutHandler logoutEventPublishingLogoutHandler() {
        return new LogoutSuccessEventPublishingLogoutHandler();
    }

    @Bean
    public CookieCsrfTokenRepository tokenRepository() {
        CookieCsrfTokenRepository cookieCsrfTokenRepository = new CookieCsrfTokenRepository();
        // httpOnly is off, which lets browser scripts read the token and send it back. SameSite
        // comes from configuration. The Secure flag is set from the secure-cookie setting only
        // when the server is not on SSL; under SSL the repository's default is left in place.
        cookieCsrfTokenRepository.setCookieCustomizer(csrfCookieCustomizer -> {
            csrfCookieCustomizer.httpOnly(false);
            csrfCookieCustomizer.sameSite(xlrConfig.server_http_cookie_sameSite().getAttributeValue());
            if (!serverConfiguration.isSsl()) {
                csrfCookieCustomizer.secure(serverConfiguration.isSecureCookieEnabled());
            }
        });
        return cookieCsrfTokenRepository;
    }

    @Bean
    public CsrfTokenRequestAttributeHandler tokenRequestHandler() {
        CsrfTokenRequestAttributeHandler csrfTokenRequestAttributeHandler = new CsrfTokenRequestAttributeHandler();
        csrfTokenRequestAttributeHandler.setCsrfRequestAttributeName(null); // load the csrf token on every request instead of deferring it
        return csrfTokenRequestAttributeHandler;
    }

    @Bean
    public CsrfSecurityRequestMatcher csrfSecurityRequestMatcher() {
        return new CsrfSecurityRequestMatcher();
    }

    @Bean
    @Profile("defaultAuth")
    public CsrfLogoutHandler csrfLogoutHandler() {
        // Uses the tokenRepository singleton, so logout clears the token held in the same cookie
        // repository that issues it.
        return new CsrfLogoutHandler(tokenRepository());
    }

    @Bean
    public RequestRejectedHandler requestRejectedHandler() {
        // Requests the firewall rejects are answered with an HTTP status, 400 by default, instead
        // of the exception propagating.
        return new HttpStatusRequestRejectedHandler();
    }

    @Bean
    public RunnerAuthenticationFilter runnerAuthenticationFilter() {
        // Unlike the other token filters, it authenticates with runnerAuthenticationManager; it
        // still shares the 401 entry point.
        return new RunnerAuthenticationFilter(runnerAuthenticationManager, http401AuthenticationEntryPoint(), "x-runner-auth-token");
    }

    @Bean
    public HttpFirewall releaseHttpFirewall() {
        final StrictHttpFirewall firewall = new StrictHttpFirewall();
        // With the check off, the firewall keeps its default and accepts any host. With it on, the
        // Host must appear in the configured list exactly, since List.contains compares with
        // equals, so a name that differs only in case is rejected.
        if (xlrConfig.server_http_allowed_hosts_enabled()) {
            final List<String> allowedHostnames = xlrConfig.server_http_allowed_hostnames();
            firewall.setAllowedHostnames(allowedHostnames::contains);
        }
        return firewall;
    }
}

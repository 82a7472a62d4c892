package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.deployit.plumbing.LogbackAccessSecurityAttributesSaveFilter;
import com.torrotro.deployit.plumbing.XSSContainerRequestFilter;
import com.torrotro.deployit.plumbing.authentication.CsrfSecurityRequestMatcher;
import com.torrotro.deployit.plumbing.authentication.Http401AuthenticationEntryPoint;
import com.torrotro.deployit.plumbing.authentication.InternalUser;
import com.torrotro.deployit.plumbing.authentication.UsernamePasswordAuthenticationFilter;
import com.torrotro.deployit.security.authentication.PersonalTokenAuthenticationProvider;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.security.authentication.LdapAuthenticationProvider;
import com.torrotro.xlrelease.security.authentication.OwnerAuthenticationToken;
import com.torrotro.xlrelease.security.authentication.RunnerAuthenticationToken;
import com.torrotro.xlrelease.security.filter.PATAuthenticationFilter;
import com.torrotro.xlrelease.security.filter.ReleaseBasicAuthenticationFilter;
import com.torrotro.xlrelease.security.filter.RunnerAuthenticationFilter;
import com.torrotro.xlrelease.service.UserProfileService;
import com.torrotro.xlrelease.service.accountlock.AccountLockProtectionService;

import jakarta.servlet.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpMethod;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.RememberMeAuthenticationProvider;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.authorization.AuthorizationResult;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.access.ExceptionTranslationFilter;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.access.intercept.RequestMatcherDelegatingAuthorizationManager;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter;
import org.springframework.security.web.authentication.session.CompositeSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextHolderFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfFilter;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.security.web.firewall.RequestRejectedHandler;
import org.springframework.security.web.savedrequest.NullRequestCache;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.session.ConcurrentSessionFilter;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;

/**
 * The authentication managers and the security filter chain that puts the filters of
 * {@link ReleaseSecurityConfiguration} to work on every request.
 */
@Configuration
public class ReleaseSecurityChainConfiguration {
    private final ObjectProvider<UserProfileService> userProfileService;

    public ReleaseSecurityChainConfiguration(ObjectProvider<UserProfileService> userProfileService) {
        this.userProfileService = userProfileService;
    }

    /**
     * A user's first authentication (the admin's included) creates the user's profile, from the
     * directory data when there is any; workflow owners are logged in for scripts only.
     */
    @EventListener
    public void onAuthenticationSuccess(AuthenticationSuccessEvent event) {
        if (!(event.getAuthentication() instanceof OwnerAuthenticationToken)) {
            userProfileService.getObject().ensureCreated(event.getAuthentication().getName());
        }
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    /**
     * Internal users by password, then the LDAP directories configured as provider beans, personal
     * access tokens, remember-me logins and workflow owners; every outcome is published as an
     * authentication event (the account lockout counts them). A locked internal account is refused
     * before its password is checked.
     */
    @Bean
    public AuthenticationManager authenticationManager(UserDetailsService userDetailsService, PasswordEncoder passwordEncoder,
                                                       ObjectProvider<AccountLockProtectionService> accountLockProtectionService,
                                                       ObjectProvider<LdapAuthenticationProvider> ldapAuthenticationProviders,
                                                       PersonalTokenAuthenticationProvider personalTokenAuthenticationProvider,
                                                       XlrConfig xlrConfig, ApplicationEventPublisher applicationEventPublisher) {
        DaoAuthenticationProvider internalUsers = new DaoAuthenticationProvider(userDetailsService) {
            // The principal is the user's name, so the session registry and SessionService find
            // the sessions of a user by it.
            @Override
            protected Authentication createSuccessAuthentication(Object principal, Authentication authentication, UserDetails user) {
                return super.createSuccessAuthentication(new InternalUser(user.getUsername()), authentication, user);
            }
        };
        internalUsers.setPasswordEncoder(passwordEncoder);
        UserDetailsChecker accountStatus = new AccountStatusUserDetailsChecker();
        internalUsers.setPreAuthenticationChecks(user -> {
            accountLockProtectionService.getObject().checkNotLocked(user.getUsername());
            accountStatus.check(user);
        });
        List<AuthenticationProvider> providers = new ArrayList<>();
        providers.add(internalUsers);
        ldapAuthenticationProviders.orderedStream().forEach(providers::add);
        providers.add(personalTokenAuthenticationProvider);
        providers.add(new RememberMeAuthenticationProvider(xlrConfig.server_session_remember_me_key()));
        providers.add(ownerAuthenticationProvider());
        ProviderManager authenticationManager = new ProviderManager(providers);
        authenticationManager.setAuthenticationEventPublisher(new DefaultAuthenticationEventPublisher(applicationEventPublisher));
        return authenticationManager;
    }

    /**
     * Remote runners are not registered anywhere in this server, so every runner token is refused
     * (and answered 401 by the runner filter's entry point).
     */
    @Bean
    public AuthenticationManager runnerAuthenticationManager() {
        return new ProviderManager(provider(RunnerAuthenticationToken.class, authentication -> {
            throw new BadCredentialsException("Unknown runner token");
        }));
    }

    /** A Spring bean, so that JaxRsApplication hands it to RESTEasy as a provider. */
    @Bean
    public XSSContainerRequestFilter xssContainerRequestFilter() {
        return new XSSContainerRequestFilter();
    }

    /**
     * The chain of every request. The access-log filter sits inside the security context so it
     * sees the user when the request is done. The exception translation sits before the
     * authentication filters, so a malformed runner token, which its filter throws on, is answered
     * 401 as well; a refusal of the release authorization manager (no seat, login not allowed) is
     * answered 403 with its message, at login 401 by the failure handler. The "defaultAuth"
     * filters join only under that profile.
     */
    @Bean
    public FilterChainProxy springSecurityFilterChain(LogbackAccessSecurityAttributesSaveFilter logbackAccessSecurityAttributesSaveFilter,
                                                      ConcurrentSessionFilter concurrentSessionFilter,
                                                      CookieCsrfTokenRepository tokenRepository,
                                                      CsrfTokenRequestAttributeHandler tokenRequestHandler,
                                                      CsrfSecurityRequestMatcher csrfSecurityRequestMatcher,
                                                      ObjectProvider<LogoutFilter> logoutFilter,
                                                      ObjectProvider<UsernamePasswordAuthenticationFilter> formLoginFilter,
                                                      RunnerAuthenticationFilter runnerAuthenticationFilter,
                                                      PATAuthenticationFilter patAuthenticationFilter,
                                                      ReleaseBasicAuthenticationFilter basicAuthenticationFilter,
                                                      ObjectProvider<RememberMeAuthenticationFilter> rememberMeFilter,
                                                      Http401AuthenticationEntryPoint http401AuthenticationEntryPoint,
                                                      CompositeSessionAuthenticationStrategy sessionAuthenticationStrategy,
                                                      @Qualifier("releaseAuthorizationManager") AuthorizationManager<Object> releaseAuthorizationManager,
                                                      HttpFirewall releaseHttpFirewall,
                                                      RequestRejectedHandler requestRejectedHandler) {
        HttpSessionSecurityContextRepository securityContextRepository = new HttpSessionSecurityContextRepository();
        List<Filter> filters = new ArrayList<>();
        filters.add(new SecurityContextHolderFilter(securityContextRepository));
        filters.add(logbackAccessSecurityAttributesSaveFilter);
        filters.add(concurrentSessionFilter);
        CsrfFilter csrfFilter = new CsrfFilter(tokenRepository);
        csrfFilter.setRequestHandler(tokenRequestHandler);
        csrfFilter.setRequireCsrfProtectionMatcher(csrfSecurityRequestMatcher);
        filters.add(csrfFilter);
        logoutFilter.ifAvailable(filters::add);
        ExceptionTranslationFilter exceptionTranslationFilter = new ExceptionTranslationFilter(http401AuthenticationEntryPoint, new NullRequestCache());
        exceptionTranslationFilter.setAccessDeniedHandler((request, response, refusal) -> response.sendError(403, refusal.getMessage()));
        filters.add(exceptionTranslationFilter);
        formLoginFilter.ifAvailable(formLogin -> {
            formLogin.setSecurityContextRepository(securityContextRepository);
            formLogin.setSessionAuthenticationStrategy(authorizingLogin(sessionAuthenticationStrategy, releaseAuthorizationManager));
            filters.add(formLogin);
        });
        filters.add(runnerAuthenticationFilter);
        filters.add(patAuthenticationFilter);
        filters.add(basicAuthenticationFilter);
        rememberMeFilter.ifAvailable(rememberMe -> {
            // A remembered login starts a session like a form login, so it is counted and can be
            // ended by SessionService.
            rememberMe.setSessionAuthenticationStrategy(sessionAuthenticationStrategy);
            filters.add(rememberMe);
        });
        filters.add(new AnonymousAuthenticationFilter(UUID.randomUUID().toString()));
        AuthorizationManager<RequestAuthorizationContext> permitAll = (authentication, context) -> new AuthorizationDecision(true);
        filters.add(new AuthorizationFilter(RequestMatcherDelegatingAuthorizationManager.builder()
                .add(PathPatternRequestMatcher.pathPattern(HttpMethod.POST, "/login"), permitAll)
                .add(PathPatternRequestMatcher.pathPattern("/logout"), permitAll)
                .add(PathPatternRequestMatcher.pathPattern(HttpMethod.GET, "/"), permitAll)
                .add(AnyRequestMatcher.INSTANCE, releaseAuthorizationManager)
                .build()));

        FilterChainProxy filterChainProxy = new FilterChainProxy(new DefaultSecurityFilterChain(AnyRequestMatcher.INSTANCE, filters));
        filterChainProxy.setFirewall(releaseHttpFirewall);
        filterChainProxy.setRequestRejectedHandler(requestRejectedHandler);
        return filterChainProxy;
    }

    /**
     * FiltersRegistrationBeanFactoryPostProcessor keeps every Filter bean, this chain included, out
     * of the servlet container; this second registration puts the chain in, for every request.
     * Registered before the filters the Jetty factory adds, so the access-control filter sees the
     * authenticated user.
     */
    @Bean
    public FilterRegistrationBean<FilterChainProxy> springSecurityFilterChainRegistration(FilterChainProxy springSecurityFilterChain) {
        FilterRegistrationBean<FilterChainProxy> registration = new FilterRegistrationBean<>(springSecurityFilterChain);
        registration.setName("springSecurityFilterChain");
        // After the session repository filter of stored sessions, as Spring Boot orders its own.
        registration.setOrder(-100);
        return registration;
    }

    /**
     * A login must also pass the release authorization manager (licence seats, login allowed).
     * Its refusal fails the login with the refusal's message before any session is set up.
     */
    private static SessionAuthenticationStrategy authorizingLogin(SessionAuthenticationStrategy sessionAuthenticationStrategy, AuthorizationManager<Object> releaseAuthorizationManager) {
        return (authentication, request, response) -> {
            AuthorizationResult result;
            try {
                result = releaseAuthorizationManager.authorize(() -> authentication, request);
            } catch (AccessDeniedException e) {
                throw new SessionAuthenticationException(e.getMessage());
            }
            if (result == null || !result.isGranted()) {
                throw new SessionAuthenticationException("User is not authorized: " + authentication.getName());
            }
            sessionAuthenticationStrategy.onAuthentication(authentication, request, response);
        };
    }

    /**
     * Accepts a workflow owner by name, without password; whether the owner may log in (an
     * existing user allowed to) is left to the release authorization manager.
     */
    private static AuthenticationProvider ownerAuthenticationProvider() {
        return provider(OwnerAuthenticationToken.class, authentication -> {
            Object owner = authentication.getPrincipal();
            if (owner == null || owner.toString().isBlank()) {
                throw new BadCredentialsException("The workflow has no owner");
            }
            return new OwnerAuthenticationToken(new InternalUser(owner.toString()), null, AuthorityUtils.NO_AUTHORITIES);
        });
    }

    private static AuthenticationProvider provider(Class<? extends Authentication> supported, AuthenticationManager authenticate) {
        return new AuthenticationProvider() {
            @Override
            public Authentication authenticate(Authentication authentication) {
                return authenticate.authenticate(authentication);
            }

            @Override
            public boolean supports(Class<?> authentication) {
                return supported.isAssignableFrom(authentication);
            }
        };
    }

    /**
     * The in-memory session registry, unless sessions are stored (SpringSessionConfiguration
     * defines the registry then). The listener tells it when a session ends or changes its id.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(value = "xl.server.session.storage.enabled", havingValue = "false", matchIfMissing = true)
    static class SessionRegistryConfiguration {

        @Bean
        public SessionRegistry sessionRegistry() {
            return new SessionRegistryImpl();
        }

        @Bean
        public ServletListenerRegistrationBean<HttpSessionEventPublisher> httpSessionEventPublisher() {
            return new ServletListenerRegistrationBean<>(new HttpSessionEventPublisher());
        }
    }
}

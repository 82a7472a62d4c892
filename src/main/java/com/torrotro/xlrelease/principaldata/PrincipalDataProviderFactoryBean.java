/*
 * Spring factory bean for the single PrincipalDataProvider. afterPropertiesSet builds a
 * PrincipalDataProviderImpl, registers the user-data and group e-mail providers found in the
 * application context, and stores it; getObject then returns that instance. The helpers query the
 * context set by setApplicationContext, which Spring calls before afterPropertiesSet.
 */
package com.torrotro.xlrelease.principaldata;

import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.security.authentication.LdapAuthenticationProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 * Builds the PrincipalDataProvider.
 * DefaultUserDataProvider is always registered first; an LDAP user data provider is added for each
 * XLR LDAP authentication provider found in the spring context.
 * Group e-mail providers are taken from the XLR LDAP authentication providers, falling back to
 * LdapGroupEmailProvider beans in the spring context.
 */
@Service
public class PrincipalDataProviderFactoryBean implements FactoryBean<PrincipalDataProvider>, ApplicationContextAware, InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(PrincipalDataProviderFactoryBean.class);
    private ApplicationContext context;
    private XlrConfig xlrConfig;
    /**
     * Null until afterPropertiesSet has run.
     */
    private PrincipalDataProvider provider;

    @Override
    public void afterPropertiesSet() throws Exception {
        PrincipalDataProviderImpl principalDataProvider = new PrincipalDataProviderImpl();
        DefaultUserDataProvider defaultProvider = new DefaultUserDataProvider();
        // Registered first, so in PrincipalDataProviderImpl's first-match lookup it wins whenever
        // it returns anything other than UserData.NOT_FOUND; LDAP providers are asked only after
        // it.
        principalDataProvider.addUserProvider(defaultProvider);

        List<UserDataProvider> ldapUserDataProviderList = tryInitUserDataProviderFromSpringLdapProvider();
        if (!ldapUserDataProviderList.isEmpty()) {
            principalDataProvider.addUserProvider(ldapUserDataProviderList);
        }

        // Group e-mail providers come from the XLR LDAP providers. Standalone
        // LdapGroupEmailProvider beans are used only if that list is empty; the two sources are
        // never combined.
        List<LdapGroupEmailProvider> ldapGroupEmailProviderList = tryInitGroupEmailProviderFromLdapProvider();

        if (ldapGroupEmailProviderList.isEmpty()) {
            ldapGroupEmailProviderList = tryInitGroupEmailProviderFromLdapGroupEmailProvider();
        }

        if (!ldapGroupEmailProviderList.isEmpty()) {
            principalDataProvider.addGroupProvider(ldapGroupEmailProviderList);
        }

        this.provider = principalDataProvider;
    }

    @Override
    public PrincipalDataProvider getObject() throws Exception {
        return provider;
    }

    @Override
    public Class<?> getObjectType() {
        return PrincipalDataProvider.class;
    }

    @Override
    public boolean isSingleton() {
        // Spring caches the single instance that getObject returns.
        return true;
    }

    private List<LdapGroupEmailProvider> tryInitGroupEmailProviderFromLdapGroupEmailProvider() {
        // getBeansOfType returns a bean name to bean map, which is empty when no such bean exists.
        Map<String, LdapGroupEmailProvider> ldapGroupEmailProviders = context.getBeansOfType(LdapGroupEmailProvider.class);
        List<LdapGroupEmailProvider> ldapGroupEmailProviderList = new ArrayList<>();
        if (!ldapGroupEmailProviders.isEmpty()) {
            try {
                logger.info("Found {} in spring context", LdapGroupEmailProvider.class.getSimpleName());
                ldapGroupEmailProviders.forEach((name, ldapGroupEmailProvider) -> ldapGroupEmailProviderList.add(ldapGroupEmailProvider));
            } catch (Exception e) {
                logger.warn("Error initializing from {}", LdapGroupEmailProvider.class.getSimpleName(), e);
            }
        }
        return ldapGroupEmailProviderList;

    }

    private List<LdapGroupEmailProvider> tryInitGroupEmailProviderFromLdapProvider() {
        Map<String, LdapAuthenticationProvider> ldapProviders = context.getBeansOfType(LdapAuthenticationProvider.class);
        List<LdapGroupEmailProvider> ldapGroupEmailProviderList = new ArrayList<>();


        if (!ldapProviders.isEmpty()) {
            try {
                logger.info("Found {} in spring context, initializing from LDAP", LdapAuthenticationProvider.class.getSimpleName());
                ldapProviders.forEach((name, ldapProvider) -> {
                    // Providers without a group e-mail provider are skipped. For example, with two
                    // LDAP providers where only one has a group provider, the list holds one
                    // entry.
                    if (ldapProvider.getGroupEmailProvider() != null) {
                        ldapGroupEmailProviderList.add(ldapProvider.getGroupEmailProvider());
                    }
                });
            } catch (Exception e) {
                logger.warn("Error initializing from {}", LdapAuthenticationProvider.class.getSimpleName(), e);
            }
        }
        return ldapGroupEmailProviderList;

    }

    private List<UserDataProvider> tryInitUserDataProviderFromSpringLdapProvider() {
        Map<String, LdapAuthenticationProvider> ldapProviders = context.getBeansOfType(LdapAuthenticationProvider.class);
        List<UserDataProvider> ldapUserDataProviderList = new ArrayList<>();

        if (!ldapProviders.isEmpty()) {
            try {
                logger.info("Found {} in spring context, initializing from LDAP", org.springframework.security.ldap.authentication.LdapAuthenticationProvider.class.getSimpleName());
                // The XLR provider is passed to a constructor typed on Spring's
                // LdapAuthenticationProvider, so it is a subtype of that class; that is why the
                // reflective lookups on the Spring classes work. Reflection failures are caught
                // inside that constructor, so a provider is still added for each bean.
                ldapProviders.forEach((name, ldapProvider) -> ldapUserDataProviderList.add(new LdapUserDataProvider(ldapProvider, ldapProvider.getExternalIdAttribute())));
            } catch (Exception e) {
                logger.warn("Error initializing from {}", org.springframework.security.ldap.authentication.LdapAuthenticationProvider.class.getSimpleName(), e);
            }
        }
        return ldapUserDataProviderList;

    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        // Stored for the helper methods; it must be set before afterPropertiesSet runs.
        this.context = context;
    }

    @Autowired
    public void setXlrConfig(final XlrConfig xlrConfig) {
        this.xlrConfig = xlrConfig;
    }

}

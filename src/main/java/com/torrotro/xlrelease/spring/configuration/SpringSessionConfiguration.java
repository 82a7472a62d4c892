/*
 * Stores HTTP sessions in the database through Spring Session's JDBC configuration, and loads only
 * when xl.server.session.storage.enabled is "true". The constructor sets the inactivity timeout
 * and cleanup cron on the inherited configuration. The container then injects the data source,
 * transaction manager and bean class loader that sessionRepository relies on. The repository's
 * conversion service serializes session attributes with the optional converter factory, or with
 * Java serialization when there is none, resolving classes through the captured loader. The same
 * repository backs the security session registry, and the session filter is registered for
 * request, async and error dispatches.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.security.SpringSessionConverterFactory;
import com.torrotro.xlrelease.config.XlrConfig;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;

import java.time.Duration;
import java.util.EnumSet;

import javax.sql.DataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.convert.support.GenericConversionService;
import org.springframework.core.serializer.support.DeserializingConverter;
import org.springframework.core.serializer.support.SerializingConverter;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.session.jdbc.JdbcIndexedSessionRepository;
import org.springframework.session.jdbc.config.annotation.SpringSessionDataSource;
import org.springframework.session.jdbc.config.annotation.web.http.JdbcHttpSessionConfiguration;
import org.springframework.session.security.SpringSessionBackedSessionRegistry;
import org.springframework.session.web.http.SessionRepositoryFilter;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@ConditionalOnProperty(value = "xl.server.session.storage.enabled", havingValue = "true")
public class SpringSessionConfiguration extends JdbcHttpSessionConfiguration {

    /**
     * Optional, so it is null when no such bean exists, and that selects plain Java serialization
     * in createConversionServiceWithBeanClassLoader.
     */
    private final SpringSessionConverterFactory converterFactory;
    private final String cleanupCron;

    /**
     * Not final because it arrives through setBeanClassLoader after construction, and it is null
     * until then.
     */
    private ClassLoader classLoader;

    public SpringSessionConfiguration(@Autowired XlrConfig xlrConfig,
                                      @Autowired ServerConfiguration serverConfiguration,
                                      @Autowired(required = false) SpringSessionConverterFactory converterFactory) {

        this.converterFactory = converterFactory;

        int sessionTimeoutInMinutes = serverConfiguration.getClientSessionTimeoutMinutes();
        // Only exactly 0 takes the fallback; any other value, for example 45, becomes
        // Duration.ofMinutes(45).
        Duration maxInactiveInterval = sessionTimeoutInMinutes == 0 ?
                Duration.ofDays(30) :                   /* use 30 days if no session timeout has been specified */
                Duration.ofMinutes(sessionTimeoutInMinutes);

        super.setMaxInactiveInterval(maxInactiveInterval);

        this.cleanupCron = xlrConfig.server_session_storage_cleanupCron();
        super.setCleanupCron(cleanupCron);

    }

    /**
     * Falls back to the XLR repository data source proxy when no dedicated Spring Session data source is defined.
     */
    @Override
    @Autowired
    public void setDataSource(@SpringSessionDataSource ObjectProvider<DataSource> springSessionDataSource,
                              @Qualifier("xlrRepositoryDataSourceProxy") ObjectProvider<DataSource> dataSource) {
        // The superclass uses the @SpringSessionDataSource bean whenever one is available, and the
        // qualifier on the second provider points the fallback at the XLR repository proxy.
        super.setDataSource(springSessionDataSource, dataSource);
    }

    @Autowired
    @Override
    public void setTransactionManager(@Qualifier("xlrRepositoryTransactionManager") final PlatformTransactionManager transactionManager) {
        // Session reads and writes run in transactions from the XLR repository transaction
        // manager, chosen by the qualifier.
        super.setTransactionManager(transactionManager);
    }


    @Override
    public void setBeanClassLoader(ClassLoader classLoader) {
        super.setBeanClassLoader(classLoader);
        this.classLoader = classLoader;
    }

    /**
     * Overridden sessionRepository to use a conversion service bound to the bean class loader.
     *
     * @return JdbcIndexedSessionRepository
     */
    @Bean
    @Override
    public JdbcIndexedSessionRepository sessionRepository() {
        // The superclass builds the repository first; replacing its conversion service afterwards
        // makes attribute serialization use the bean class loader instead of the repository's
        // default.
        JdbcIndexedSessionRepository repo = super.sessionRepository();
        repo.setConversionService(createConversionServiceWithBeanClassLoader());
        return repo;
    }

    @Bean
    public SessionRegistry sessionRegistry() {
        // Within a @Configuration class this call goes through the bean proxy, so the registry
        // shares the singleton repository instead of building a second one.
        return new SpringSessionBackedSessionRegistry<>(sessionRepository());
    }

    @Bean
    public FilterRegistrationBean<SessionRepositoryFilter<?>> sessionRepositoryFilterRegistration(SessionRepositoryFilter<?> filter) {
        FilterRegistrationBean<SessionRepositoryFilter<?>> registration = new FilterRegistrationBean<>(filter);
        registration.setDispatcherTypes(EnumSet.of(DispatcherType.ASYNC, DispatcherType.ERROR, DispatcherType.REQUEST));
        // DEFAULT_ORDER places the filter ahead of filters with a higher order value, so those
        // filters already see the session-backed request.
        registration.setOrder(SessionRepositoryFilter.DEFAULT_ORDER);

        return registration;
    }

    private GenericConversionService createConversionServiceWithBeanClassLoader() {
        DefaultConversionService conversionService = new DefaultConversionService();
        // With a factory, its serializer and deserializer are built for this.classLoader; without
        // one, SerializingConverter writes Java serialization and DeserializingConverter reads it
        // back, resolving classes through that loader.
        if(converterFactory != null) {
            conversionService.addConverter(converterFactory.buildSerializer(this.classLoader));
            conversionService.addConverter(converterFactory.buildDeserializer(this.classLoader));
        } else {
            conversionService.addConverter(Object.class, byte[].class, new SerializingConverter());
            conversionService.addConverter(byte[].class, Object.class, new DeserializingConverter(this.classLoader));
        }
        return conversionService;
    }

}

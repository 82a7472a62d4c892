package com.torrotro.xlrelease.spring.configuration;

import jakarta.servlet.Filter;

import java.util.Arrays;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.stereotype.Component;

/**
 * We need to register all the filters exposed as beans to the application context, but not to the servlet container.
 * Spring boot registers all the beans implementing the Filter interface, so we've created a bean factory post processor that
 * registers bean definitions used by spring boot with a "enabled" property false.
 */
@Component
public class FiltersRegistrationBeanFactoryPostProcessor implements BeanFactoryPostProcessor {

    @Override
    public void postProcessBeanFactory(final ConfigurableListableBeanFactory configurableBeanFactory) throws BeansException {
        // The cast assumes the bean factory is a DefaultListableBeanFactory; any other
        // implementation throws ClassCastException here.
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) configurableBeanFactory;
        // For every Filter bean, a disabled FilterRegistrationBean is registered under
        // "<name>FilterRegistrationBean", so Spring Boot keeps the filter out of the servlet
        // container while the bean stays usable.
        Arrays.stream(beanFactory.getBeanNamesForType(Filter.class)).forEach(name ->
        {
            // The double cast is needed because a class literal cannot carry the generic type the
            // builder expects.
            @SuppressWarnings("unchecked")
            Class<FilterRegistrationBean<Filter>> filterClassConverted = (Class<FilterRegistrationBean<Filter>>)
                    (Class<?>) FilterRegistrationBean.class;
            BeanDefinition beanDefinition = BeanDefinitionBuilder.genericBeanDefinition(filterClassConverted)
                    .setScope(ConfigurableListableBeanFactory.SCOPE_SINGLETON)
                    .addConstructorArgReference(name)
                    .addConstructorArgValue(new ServletRegistrationBean<?>[]{})
                    .addPropertyValue("enabled", false)
                    .getBeanDefinition();
            // This throws if a bean definition with this name already exists and overriding is not
            // allowed.
            beanFactory.registerBeanDefinition(name + "FilterRegistrationBean", beanDefinition);
        });
    }
}

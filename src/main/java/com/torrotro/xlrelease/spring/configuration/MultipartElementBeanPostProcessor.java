package com.torrotro.xlrelease.spring.configuration;

import jakarta.servlet.MultipartConfigElement;

import org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.web.servlet.ServletRegistrationBean;

/**
 * Gives the RESTEasy servlet a multipart configuration, so that the resources can read the parts of
 * multipart/form-data requests from the servlet request.
 */
public class MultipartElementBeanPostProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof ServletRegistrationBean<?> registration && registration.getServlet() instanceof HttpServlet30Dispatcher) {
            registration.setMultipartConfig(new MultipartConfigElement(""));
        }
        return bean;
    }
}

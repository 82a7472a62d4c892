/*
 * Registers the RESTEasy dispatcher servlet and a bean post-processor, and points the servlet at
 * JaxRsApplication so its resources and providers come from Spring beans.
 */
package com.torrotro.xlrelease.spring.configuration;

import org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
class ResteasyReconfiguration {

    @Bean
    static MultipartElementBeanPostProcessor restEasyBeanProcessor() {
        return new MultipartElementBeanPostProcessor();
    }

    @Bean
    public ServletRegistrationBean<org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher> resteasyServlet() {
        HttpServlet30Dispatcher servlet = new HttpServlet30Dispatcher();
        ServletRegistrationBean<org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher> registrationBean = new ServletRegistrationBean<>(servlet, "/*");
        registrationBean.setName("resteasy-servlet");
        registrationBean.setLoadOnStartup(1);
        registrationBean.addInitParameter("jakarta.ws.rs.Application", "com.torrotro.xlrelease.spring.configuration.JaxRsApplication");
        return registrationBean;
    }
}

/*
 * Gives the JAX-RS runtime its resource and provider objects by taking them from the Spring
 * context, so they are Spring beans rather than objects the runtime creates itself.
 */
package com.torrotro.xlrelease.spring.configuration;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@ApplicationPath("/")
public class JaxRsApplication extends Application {

    @Context
    private ServletContext servletContext;

    @Override
    public Set<Object> getSingletons() {
        Set<Object> singletons = new HashSet<>();
        // Looks up the root web application context stored in the injected servlet context; if
        // none is registered yet, the method returns an empty set and no resources or providers
        // are exposed.
        ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        if (applicationContext != null) {
            singletons.addAll(applicationContext.getBeansWithAnnotation(Path.class).values());
            singletons.addAll(applicationContext.getBeansWithAnnotation(Provider.class).values());
        }
        return singletons;
    }
}

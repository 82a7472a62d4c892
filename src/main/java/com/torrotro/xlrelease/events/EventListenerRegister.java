/*
 * Finds the singleton beans whose public methods carry Subscribe, directly or through a
 * meta-annotation, and registers each on the event bus. It has to be called once the bean
 * definitions are in place; each matching bean is fetched, and so created, at that point.
 */
package com.torrotro.xlrelease.events;

import java.util.Arrays;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Registers on the event bus every singleton bean that has a {@link Subscribe} method.
 */
@Component
public class EventListenerRegister {
    private final ConfigurableListableBeanFactory beanFactory;
    private final EventBus eventBus;

    public EventListenerRegister(ConfigurableListableBeanFactory beanFactory, EventBus eventBus) {
        this.beanFactory = beanFactory;
        this.eventBus = eventBus;
    }

    public void registerEventListeners() {
        for (String name : beanFactory.getBeanDefinitionNames()) {
            // The false flag lets the factory give a type without creating a FactoryBean first;
            // when no type can be found, the result is null and the bean is skipped.
            Class<?> type = beanFactory.getType(name, false);
            // getUserClass undoes a generated subclass (such as a proxy), so the Subscribe methods
            // of the user's class are found. Non-singletons are left out so that no new instance
            // is made here.
            if (type != null && beanFactory.isSingleton(name) && hasSubscribeMethod(ClassUtils.getUserClass(type))) {
                eventBus.register(beanFactory.getBean(name));
            }
        }
    }

    private static boolean hasSubscribeMethod(Class<?> type) {
        // getMethods covers public methods only, inherited ones included; AnnotatedElementUtils
        // also finds Subscribe used as a meta-annotation.
        return Arrays.stream(type.getMethods()).anyMatch(method -> AnnotatedElementUtils.hasAnnotation(method, Subscribe.class));
    }
}

/*
 * Stand-in for the maker's type-system booter, which cannot be had here: registers every class
 * under com.torrotro that carries @Metadata, once.
 */
package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.udm.Metadata;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

public final class LocalBooter {
    private static volatile boolean booted;

    private LocalBooter() {
    }

    public static void bootWithoutGlobalContext() {
        if (booted) {
            return;
        }
        synchronized (LocalBooter.class) {
            if (booted) {
                return;
            }
            booted = true;
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
                @Override
                protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                    return true;
                }
            };
            scanner.addIncludeFilter(new AnnotationTypeFilter(Metadata.class, false, true));
            ClassLoader classLoader = LocalBooter.class.getClassLoader();
            for (BeanDefinition candidate : scanner.findCandidateComponents("com.torrotro")) {
                DescriptorRegistry.register(ClassUtils.resolveClassName(candidate.getBeanClassName(), classLoader));
            }
        }
    }
}

/*
 * Stand-in for the maker's type-system booter, which cannot be had here: registers every class
 * under com.torrotro that carries @Metadata, and every such class of the plug-ins in ext/ (its
 * classes and its jars, which the start script puts on the class path), once.
 */
package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.udm.Metadata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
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
            registerPlugins(new File("ext"), classLoader);
        }
    }

    private static void registerPlugins(File ext, ClassLoader classLoader) {
        List<String> patterns = new ArrayList<>(List.of("file:" + ext.getAbsolutePath() + "/**/*.class"));
        File[] jars = ext.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            patterns.add("jar:" + jar.toURI() + "!/**/*.class");
        }
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(classLoader);
        SimpleMetadataReaderFactory readers = new SimpleMetadataReaderFactory(resolver);
        try {
            for (String pattern : patterns) {
                for (Resource resource : resolver.getResources(pattern)) {
                    AnnotationMetadata metadata = readers.getMetadataReader(resource).getAnnotationMetadata();
                    if (metadata.hasAnnotation(Metadata.class.getName())) {
                        DescriptorRegistry.register(ClassUtils.resolveClassName(metadata.getClassName(), classLoader));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

/*
 * Builds a single JsonMapper from the CustomJsonMapper builder as a Spring factory bean. Spring
 * calls the setters first, then afterPropertiesSet applies the flags and modules and builds the
 * mapper once, and getObject hands out that same instance from then on.
 */
package com.torrotro.xlrelease.spring.configuration;

import com.torrotro.xlrelease.serialization.json.jackson.CustomJsonMapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

import tools.jackson.core.json.JsonReadFeature;
import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

public class Jackson3ObjectMapperFactoryBean implements FactoryBean<JsonMapper>, InitializingBean {
  private final List<String> modulesToInstall = new ArrayList<>();
  private boolean failOnEmptyBeans = true;
  private boolean indentOutput = false;
  private boolean allowComments = false;

  private JsonMapper objectMapper;

  /**
   * Appends rather than replaces, so repeated calls accumulate names, and a name given twice is
   * loaded twice.
   */
  public void setModulesToInstall(List<String> moduleClassNames) {
    modulesToInstall.addAll(moduleClassNames);
  }

  public void setFailOnEmptyBeans(boolean failOnEmptyBeans) {
    this.failOnEmptyBeans = failOnEmptyBeans;
  }

  public void setIndentOutput(boolean indentOutput) {
    this.indentOutput = indentOutput;
  }

  public void setAllowComments(boolean allowComments) {
    this.allowComments = allowComments;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    JsonMapper.Builder builder = CustomJsonMapper.builder();
    // The builder's default is kept unless this flag was set to false; the other two flags can
    // only turn a feature on.
    if (!failOnEmptyBeans) {
      builder.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    }

    if (indentOutput) {
      builder.enable(SerializationFeature.INDENT_OUTPUT);
    }

    if (allowComments) {
      builder.enable(JsonReadFeature.ALLOW_JAVA_COMMENTS);
    }

    for (String moduleClassName : modulesToInstall) {
      // Each name must be a loadable JacksonModule class with an accessible no-argument
      // constructor; a missing class or constructor throws out of afterPropertiesSet and the bean
      // fails to be created.
      @SuppressWarnings("unchecked") Class<? extends JacksonModule> moduleClass = (Class<? extends JacksonModule>) Class.forName(moduleClassName);
      JacksonModule module = moduleClass.getDeclaredConstructor().newInstance();
      builder.addModule(module);
    }

    objectMapper = builder.build();
  }

  @Override
  public JsonMapper getObject() {
    // Returns null if called before afterPropertiesSet has run.
    return objectMapper;
  }

  @Override
  public Class<?> getObjectType() {
    return JsonMapper.class;
  }

  @Override
  public boolean isSingleton() {
    return true;
  }
}

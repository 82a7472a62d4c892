package com.torrotro.xlrelease.script;

import com.torrotro.deployit.util.PasswordEncrypter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans the script services need: the password encrypter, set up by the server before the context
 * starts.
 */
@Configuration
public class ScriptConfiguration {

    @Bean
    public PasswordEncrypter passwordEncrypter() {
        return PasswordEncrypter.getInstance();
    }
}

package com.torrotro.xlrelease.service;

import com.torrotro.deployit.checks.Checks;

import org.springframework.stereotype.Service;

/**
 * Checks the references of variables to values kept by external variable servers. No such server
 * can be configured here, so only variables without a reference pass.
 */
@Service
public class ExternalVariableService {

    public void checkExistsAndCorrectType(Object externalVariableValue) {
        Checks.checkArgument(externalVariableValue == null, "No external variable server is configured for [%s]", externalVariableValue);
    }
}

// Stand-in for the maker's error of the internal user store, which cannot be had here.
package com.torrotro.deployit.security.authentication;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class UserAlreadyExistsException extends DeployitException {
    public UserAlreadyExistsException(String username) {
        super("User '%s' already exists", username);
    }
}

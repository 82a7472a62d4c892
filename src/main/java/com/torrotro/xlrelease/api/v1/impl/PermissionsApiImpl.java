/*
 * Returns the list of global permission names from XLReleasePermissions as an API controller, with
 * no checks or state.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.torrotro.xlrelease.api.v1.PermissionsApi;
import com.torrotro.xlrelease.security.XLReleasePermissions;

import io.micrometer.core.annotation.Timed;

import java.util.List;

import org.springframework.stereotype.Controller;

@Controller
public class PermissionsApiImpl implements PermissionsApi {
    @Override
    @Timed
    public List<String> getGlobalPermissions() {
        return XLReleasePermissions.getGlobalPermissions();
    }
}

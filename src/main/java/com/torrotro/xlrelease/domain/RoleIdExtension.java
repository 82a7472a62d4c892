package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ids of the roles used by the teams of a release, with their names.
 */
@Metadata(description = "The ids of the roles used by the teams of a release, with their names.")
public class RoleIdExtension extends ReleaseExtension {
    @Property(readonly = true)
    private Map<String, String> roleIdToRoleName = new LinkedHashMap<>();

    protected RoleIdExtension() {
    }

    /** Its id is the release id followed by the extension's type name. */
    public RoleIdExtension(String releaseId, Map<String, String> roleIdToRoleName) {
        super(releaseId + "/" + RoleIdExtension.class.getSimpleName());
        this.roleIdToRoleName = new LinkedHashMap<>(roleIdToRoleName);
    }

    public Map<String, String> getRoleIdToRoleName() {
        return roleIdToRoleName;
    }
}

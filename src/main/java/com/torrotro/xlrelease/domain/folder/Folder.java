package com.torrotro.xlrelease.domain.folder;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.CiWithInternalMetadata;

import java.util.HashMap;
import java.util.Map;

/**
 * A folder of templates, releases and sub-folders. Folders live under the root folder
 * "Applications"; a folder's id is the path to it.
 */
@Metadata(root = Metadata.ConfigurationItemRoot.APPLICATIONS, description = "A folder of templates, releases and folders.")
public class Folder extends BaseConfigurationItem implements CiWithInternalMetadata {
    public static final String ROOT_FOLDER_ID = Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName();

    @Property(required = true)
    private String title;

    /** The database uid of the folder, given by the repository that reads it; not a property. */
    private Integer $internalId;
    /** The uid of the folder whose security applies to this one: its own uid when it has its own security. */
    private Integer $securedCi;
    /** Decorator results, by decorator name; not a property. */
    private final Map<String, Object> $metadata = new HashMap<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer get$internalId() {
        return $internalId;
    }

    public void set$internalId(Integer internalId) {
        this.$internalId = internalId;
    }

    public Integer get$securedCi() {
        return $securedCi;
    }

    public void set$securedCi(Integer securedCi) {
        this.$securedCi = securedCi;
    }

    @Override
    public Map<String, Object> get$metadata() {
        return $metadata;
    }
}

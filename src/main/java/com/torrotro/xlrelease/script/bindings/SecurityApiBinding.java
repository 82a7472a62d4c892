/*
 * Exposes one script-facing operation: it takes a configuration item, resolves its variables when
 * it is a Configuration, passes it to EncryptionHelper.decrypt, and hands back the same object.
 */
package com.torrotro.xlrelease.script.bindings;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlplatform.documentation.PublicApiRef;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.script.EncryptionHelper;
import com.torrotro.xlrelease.service.ConfigurationVariableService;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@PublicApiRef
@Service
public class SecurityApiBinding implements Serializable {
    public static String NAME = "securityApi";

    private final ConfigurationVariableService configurationVariableService;

    @Autowired
    public SecurityApiBinding(final ConfigurationVariableService configurationVariableService) {
        this.configurationVariableService = configurationVariableService;
    }

    /**
     * Variable resolution runs before decryption, so the decrypt step sees the resolved item.
     * Items that are not a Configuration skip resolution. The return value is the argument itself,
     * not a new object, and its generic type is kept for the caller.
     */
    public <T extends ConfigurationItem> T decrypt(T configurationItem) {
        if(configurationItem instanceof Configuration){
            configurationVariableService.resolve((Configuration) configurationItem);
        }
        EncryptionHelper.decrypt(configurationItem);
        return configurationItem;
    }
}

package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.utils.IdUtils;

import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * Makes the ids of new CIs: the parent's id, "/", then the type name and a random suffix, so a new
 * id never meets an existing one.
 */
@Service
public class CiIdService {

    public String getUniqueId(Type type, String parentId) {
        return IdUtils.getUniqueId(type, parentId);
    }

    /** As getUniqueId(Type, String) for a type name ({@code xlrelease.Team}) or a bare prefix ({@code Role}). */
    public String getUniqueId(String typeOrPrefix, String parentId) {
        String prefix = typeOrPrefix.substring(typeOrPrefix.lastIndexOf('.') + 1);
        String segment = prefix + UUID.randomUUID().toString().replace("-", "");
        return parentId == null || parentId.isEmpty() ? segment : parentId + "/" + segment;
    }
}

package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.core.xml.PasswordEncryptingCiConverter;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.json.CiJsonReader;
import com.torrotro.xltype.serialization.json.CiJsonWriter;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.StringWriter;

/**
 * The stored form of a CI: its JSON, with contained CIs inside and password properties encrypted.
 */
public final class CiJsonStorage {
    private CiJsonStorage() {
    }

    public static String toJson(ConfigurationItem ci) {
        StringWriter out = new StringWriter();
        new PasswordEncryptingCiConverter().writeCi(ci, new CiJsonWriter(new JsonWriter(out)));
        return out.toString();
    }

    /**
     * Reads a stored CI. References to CIs outside the document are looked up in the repository
     * (may be null when the document refers to nothing outside itself).
     */
    @SuppressWarnings("unchecked")
    public static <T extends ConfigurationItem> T fromJson(String json, Repository references) {
        PasswordEncryptingCiConverter converter = new PasswordEncryptingCiConverter();
        T ci = (T) converter.readCi(CiJsonReader.create(json));
        converter.resolveReferences(references);
        return ci;
    }
}

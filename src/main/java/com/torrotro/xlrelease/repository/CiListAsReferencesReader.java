/*
 * Iterates a collection in the same way as CiListMemoryReader but reports each entry as a
 * reference, so a consumer reads only getCiReference, the id of the current CI.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.CiListReader;
import com.torrotro.xltype.serialization.CiReader;

import java.util.Collection;

/**
 * Reads a collection of CIs as references to their ids.
 */
public class CiListAsReferencesReader extends CiListMemoryReader implements CiListReader {

    public CiListAsReferencesReader(Collection<ConfigurationItem> cis) {
        super(cis);
    }

    @Override
    public boolean isCiReference() {
        return true;
    }

    @Override
    public CiReader getCurrentCiReader() {
        // Every entry here is a reference, so there is no nested CI reader to hand out.
        throw new IllegalStateException("A reference has no CI to read");
    }
}

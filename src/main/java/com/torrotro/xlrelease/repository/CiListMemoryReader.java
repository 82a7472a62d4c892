/*
 * Walks a collection one CI at a time: moveIntoChild advances the iterator and sets current, which
 * getCiReference and getCurrentCiReader then read, so it must be called after hasMoreChildren
 * returns true and before either of them.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.CiListReader;
import com.torrotro.xltype.serialization.CiReader;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Reads a collection of contained CIs in full, each as a nested CI.
 */
public class CiListMemoryReader implements CiListReader {
    private final Iterator<ConfigurationItem> cis;
    private ConfigurationItem current;

    public CiListMemoryReader(Collection<ConfigurationItem> cis) {
        // A null collection reads as an empty list.
        this.cis = cis == null ? Collections.emptyIterator() : cis.iterator();
    }

    @Override
    public boolean hasMoreChildren() {
        return cis.hasNext();
    }

    @Override
    public void moveIntoChild() {
        // Past the end, Iterator.next throws NoSuchElementException.
        current = cis.next();
    }

    @Override
    public boolean isCiReference() {
        return false;
    }

    @Override
    public String getCiReference() {
        return current.getId();
    }

    @Override
    public CiReader getCurrentCiReader() {
        return new CiMemoryReader(current);
    }

    /**
     * There is nothing to undo, because the next moveIntoChild replaces current.
     */
    @Override
    public void moveOutOfChild() {
    }
}

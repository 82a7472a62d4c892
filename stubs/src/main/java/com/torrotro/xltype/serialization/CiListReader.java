/*
 * Stand-in for the maker's CI list reader interface, which cannot be had here: reads the elements
 * of a collection of CIs, each one a nested CI or a reference by id.
 */
package com.torrotro.xltype.serialization;

public interface CiListReader {
    boolean hasMoreChildren();

    void moveIntoChild();

    boolean isCiReference();

    String getCiReference();

    CiReader getCurrentCiReader();

    void moveOutOfChild();
}

/*
 * Common parent for script services; its single method returns an engine as a String.
 */
package com.torrotro.xlrelease.script;

public interface ScriptEngineService {

    public String engine();

}

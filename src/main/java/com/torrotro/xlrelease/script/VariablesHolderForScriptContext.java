package com.torrotro.xlrelease.script;

/**
 * The variables a running script started with, held per thread by AuthenticationService.
 */
public class VariablesHolderForScriptContext {
}

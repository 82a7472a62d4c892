/*
 * Stand-in for the remoting library's output handler interface, which cannot be had here: receives
 * the output of a run, character by character and line by line.
 */
package com.torrotro.overthere;

public interface OverthereExecutionOutputHandler {

    void handleChar(char c);

    void handleLine(String line);
}

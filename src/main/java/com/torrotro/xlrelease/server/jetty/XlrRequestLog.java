package com.torrotro.xlrelease.server.jetty;

import ch.qos.logback.access.jetty.RequestLogImpl;

/**
 * Jetty request log written by logback-access, configured by the given file.
 */
public class XlrRequestLog extends RequestLogImpl {

    public XlrRequestLog(String configFile) {
        setFileName(configFile);
        setQuiet(true);
    }
}

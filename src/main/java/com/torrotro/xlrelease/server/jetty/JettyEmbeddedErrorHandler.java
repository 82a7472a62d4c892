package com.torrotro.xlrelease.server.jetty;

import org.eclipse.jetty.ee11.servlet.ErrorPageErrorHandler;

/**
* Overrides {@link #errorPageForMethod} so that an error page is written for every HTTP method.
*/
class JettyEmbeddedErrorHandler extends ErrorPageErrorHandler {
    @Override
    public boolean errorPageForMethod(String method)
    {
        return true;
    }
}

package com.torrotro.xlrelease.config;

/**
 * Whether typed webhooks are on. This server has no webhooks (they reach no outside host here), so
 * the toggle is off and nothing about webhook event types is done at start.
 */
public class TypedWebhookFeatureToggleCondition {

    public boolean matches() {
        return false;
    }
}

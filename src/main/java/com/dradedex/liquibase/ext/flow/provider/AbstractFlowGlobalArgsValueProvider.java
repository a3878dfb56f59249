package com.dradedex.liquibase.ext.flow.provider;

import java.util.Collections;
import java.util.Map;

import liquibase.configuration.AbstractMapConfigurationValueProvider;

/**
 * Serves a flow's argument map as configuration values. Keys match when they are equal after
 * {@link FlowKeyUtil#normalizeKey}, ignoring case, so {@code log-level}, {@code LOG_LEVEL} and
 * {@code liquibase.logLevel} are one key.
 */
public abstract class AbstractFlowGlobalArgsValueProvider extends AbstractMapConfigurationValueProvider {

    private final Map<String, Object> map;

    protected AbstractFlowGlobalArgsValueProvider(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    protected Map<?, ?> getMap() {
        return map == null ? Collections.emptyMap() : map;
    }

    @Override
    protected String getSourceDescription() {
        return "flow action arguments";
    }

    @Override
    protected boolean keyMatches(String wantedKey, String storedKey) {
        String wanted = FlowKeyUtil.normalizeKey(wantedKey);
        return wanted != null && wanted.equalsIgnoreCase(FlowKeyUtil.normalizeKey(storedKey));
    }
}

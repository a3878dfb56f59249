package com.dradedex.liquibase.ext.command;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.logging.mdc.CustomMdcObject;
import liquibase.logging.mdc.MdcObject;
import liquibase.logging.mdc.NoOpMdcManager;

/**
 * Test-only MDC manager: inside a scope that holds a map under {@link #KEY} it records every value put, and keeps
 * it after the scope that put it ends; elsewhere it does nothing, like the host's default.
 */
public class RecordingMdcManager extends NoOpMdcManager {

    static final String KEY = "roe.recordedMdc";

    private static MdcObject record(String key, Object value) {
        @SuppressWarnings("unchecked")
        Map<String, Object> recorded = Scope.getCurrentScope().get(KEY, Map.class);
        if (recorded != null) {
            recorded.put(key, value);
        }
        return new MdcObject(key, value);
    }

    @Override
    public MdcObject put(String key, String value) {
        return record(key, value);
    }

    @Override
    public MdcObject put(String key, CustomMdcObject customMdcObject) {
        return record(key, customMdcObject);
    }

    @Override
    public MdcObject put(String key, String value, boolean removeWhenScopeExits) {
        return record(key, value);
    }

    @Override
    public MdcObject put(String key, Map<String, Object> values, boolean removeWhenScopeExits) {
        return record(key, values);
    }

    @Override
    public MdcObject put(String key, List<? extends CustomMdcObject> values) {
        return record(key, values);
    }

    @Override
    public MdcObject put(String key, CustomMdcObject customMdcObject, boolean removeWhenScopeExits) {
        return record(key, customMdcObject);
    }

    @Override
    public int getPriority() {
        return super.getPriority() + 1;
    }
}

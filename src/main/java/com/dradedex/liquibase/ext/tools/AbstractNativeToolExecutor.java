package com.dradedex.liquibase.ext.tools;

import liquibase.executor.AbstractExecutor;

/**
 * Base of the executors that run a changeset through a native database tool (selected by runWith).
 */
public abstract class AbstractNativeToolExecutor extends AbstractExecutor {
}

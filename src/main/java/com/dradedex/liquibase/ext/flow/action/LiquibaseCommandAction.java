package com.dradedex.liquibase.ext.flow.action;

import liquibase.Scope;
import liquibase.command.CommandFactory;
import liquibase.util.StringUtil;

/**
 * Resolves command names as users write them to the host's command names.
 */
public class LiquibaseCommandAction {

    /**
     * The name path of the host command that {@code name} ({@code update-sql}, {@code updateSql} or an
     * alias) stands for; an unknown name is returned as it is.
     */
    public static String[] getActualCommandName(String name) {
        try {
            return Scope.getCurrentScope().getSingleton(CommandFactory.class)
                    .getCommandDefinition(StringUtil.toCamelCase(name)).getName();
        } catch (IllegalArgumentException unknown) {
            return new String[]{name};
        }
    }
}

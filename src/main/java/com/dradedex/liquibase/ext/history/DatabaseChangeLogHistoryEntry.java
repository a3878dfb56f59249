package com.dradedex.liquibase.ext.history;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the changelog history table.
 */
@Getter
@Setter
public class DatabaseChangeLogHistoryEntry {

    private String id;
    private String author;
    private String filename;
    private String command;
    private String internalCommand;
    private String arguments;
    private String outcome;
    private Date start;
    private Date end;
    private String tag;
    private String contexts;
    private String labels;
    private String md5Sum;
    private String description;
    private String comments;
    private String deploymentId;
    private String executedSql;
    private String liquibaseVersion;
    private String hostname;
    private String systemUser;
    private String iinterface;
    private String extensions;
}

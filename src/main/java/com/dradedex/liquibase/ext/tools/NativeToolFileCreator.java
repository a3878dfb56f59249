package com.dradedex.liquibase.ext.tools;

import java.io.File;
import java.io.IOException;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.exception.UnexpectedLiquibaseException;

/**
 * Creates the temporary files of a native tool run, in the configured directory and under the configured name.
 */
public class NativeToolFileCreator {

    /** The kinds of file a native tool run writes; the constant name is the file extension. */
    public enum FileTypeEnum {
        sql
    }

    private final ChangeSet changeSet;
    private final String tempName;
    private final String tempPath;
    private final boolean createDirectories;
    private final boolean keepTemp;
    private final String integrationDisplayName;
    private final String overwriteConfigKey;

    public NativeToolFileCreator(ChangeSet changeSet, String tempName, String tempPath, boolean createDirectories,
                                 boolean keepTemp, String integrationDisplayName, String overwriteConfigKey) {
        this.changeSet = changeSet;
        this.tempName = tempName;
        this.tempPath = tempPath;
        this.createDirectories = createDirectories;
        this.keepTemp = keepTemp;
        this.integrationDisplayName = integrationDisplayName;
        this.overwriteConfigKey = overwriteConfigKey;
    }

    public File generateTemporaryFile(FileTypeEnum type) throws Exception {
        File directory = new File(tempPath != null ? tempPath : System.getProperty("java.io.tmpdir"));
        if (createDirectories && !directory.exists() && !directory.mkdirs()) {
            throw new IOException("Could not create directory " + directory.getAbsolutePath());
        }
        File file;
        if (tempName != null && !tempName.isEmpty()) {
            file = new File(directory, tempName);
            if (file.exists() && !isOverwriteAllowed()) {
                throw new UnexpectedLiquibaseException("The file " + file.getAbsolutePath()
                        + " already exists. Set " + overwriteConfigKey + "=true to replace it.");
            }
        } else {
            String id = changeSet == null ? "" : changeSet.getId().replaceAll("[^A-Za-z0-9_-]", "_");
            file = File.createTempFile("liquibase-" + String.valueOf(integrationDisplayName).toLowerCase() + "-" + id + "-",
                    "." + type.name(), directory);
        }
        if (!keepTemp) {
            file.deleteOnExit();
        }
        return file;
    }

    private boolean isOverwriteAllowed() {
        ConfiguredValue<Boolean> value = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class)
                .getCurrentConfiguredValue(v -> v == null ? null : Boolean.valueOf(v.toString()), null, overwriteConfigKey);
        return Boolean.TRUE.equals(value.getValue());
    }
}

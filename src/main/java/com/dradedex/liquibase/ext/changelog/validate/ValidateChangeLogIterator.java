package com.dradedex.liquibase.ext.changelog.validate;

import com.dradedex.liquibase.ext.command.validate.contentextractor.JsonChangeSetContentExtractor;
import com.dradedex.liquibase.ext.command.validate.contentextractor.SqlChangeSetContentExtractor;
import com.dradedex.liquibase.ext.command.validate.contentextractor.XmlChangeSetContentExtractor;
import com.dradedex.liquibase.ext.command.validate.contentextractor.YamlChangeSetContentExtractor;
import com.dradedex.liquibase.ext.command.validate.propertyvalidator.ValidatorFilter;
import com.dradedex.liquibase.ext.exception.ChangeLogFileNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StreamUtil;
import liquibase.validate.RawChangeSet;

import lombok.Getter;

/**
 * Iterates changesets from changelog files and applies filters.
 * <p>
 * Changesets are extracted directly from the raw changelog file content.
 */
public class ValidateChangeLogIterator {

    /**
     * Display name used for circular-include errors.
     */
    public static final String CIRCULAR_INCLUDE_DISPLAY_NAME = "circular include";

    /**
     * Errors accumulate across the whole include tree and are cleared at the start of each run().
     */
    @Getter
    private final List<ChangeSetFilterResult> validationErrors = new ArrayList<>();
    private final ValidatorFilter[] validators;
    /**
     * Ensures each normalized path is processed once per run. While it is empty, the file being
     * checked is the root.
     */
    private final Set<String> processedFiles = new HashSet<>();
    /**
     * Holds only the chain of files currently being processed, so reaching a file again is a cycle
     * only if it is still on this stack.
     */
    private final Deque<String> includeStack = new ArrayDeque<>(); // For cycle detection

    private final ResourceAccessor resourceAccessor; // For resolving include paths

    DatabaseChangeLog changeLog;

    public ValidateChangeLogIterator(DatabaseChangeLog changeLog, ValidatorFilter... validatorFilters) {
        this.changeLog = changeLog;
        this.validators = validatorFilters;
        // Taken from the scope current at construction, not from the child scope that run() opens.
        this.resourceAccessor = Scope.getCurrentScope().getResourceAccessor();
    }

    /**
     * Iterates all changesets from changelog files and applies validation.
     *
     * @throws LiquibaseException if any error occurs during iteration.
     */
    public void run() throws LiquibaseException {
        try {
            // Resetting all state lets the same instance be run more than once.
            processedFiles.clear();
            includeStack.clear();
            validationErrors.clear();

            // Set up scope with changeLog so resourceAccessor works correctly
            Map<String, Object> scopeValues = new HashMap<>();
            scopeValues.put(Scope.Attr.databaseChangeLog.name(), changeLog);

            // The changelog is placed in the child scope for the duration of processing.
            Scope.child(scopeValues, () -> {
                String changelogPath = changeLog.getFilePath();
                processChangelogFile(changelogPath);
            });

        } catch (Exception e) {
            // Every failure is wrapped, including the not-found error for the root, so callers
            // always get a LiquibaseException.
            throw new LiquibaseException(e);
        }
    }

    /**
     * Processes a changelog file by extracting changesets from the raw file content
     * and directly applying validation rules. Also processes include/includeAll directives
     * to recursively process referenced changelog files.
     */
    private void processChangelogFile(String changelogPath) throws LiquibaseException {
        try {
            // Normalize path
            String normalizedPath = normalizePath(changelogPath);

            // Check if file exists using resourceAccessor
            Resource resource = resourceAccessor.get(normalizedPath);
            // Only a missing root throws. A missing nested file returns quietly, because the
            // include handlers check existence and report errors themselves.
            if (resource == null || !resource.exists())  {
                // No files processed yet, so the root changelog path is wrong
                if (processedFiles.isEmpty()) {
                    // The root changelog path is incorrect - throw an error
                    throw LiquibaseErrors.enrich(
                            new ChangeLogFileNotFoundException(),
                            "LB-CHG-0001",
                            "The specified changelog file does not exist: " + normalizedPath);
                }
                return; // File doesn't exist, skip processing
            }
            // Check for circular references
            if (includeStack.contains(normalizedPath)) {
                addCircularIncludeError(normalizedPath);
                return;
            }

            // A file reached through two different includes is processed once, without an error.
            if (processedFiles.contains(normalizedPath)) {
                return; // Already processed
            }

            // Mark as processed and add to stack
            processedFiles.add(normalizedPath);
            includeStack.addLast(normalizedPath);

            try {
                // Read and normalize content
                String fileContent = readFileContent(resource);

                // The format comes from the extension. An unknown format yields no changeSets, but
                // its include directives are still scanned.
                String fileFormat = determineFileFormat(normalizedPath);

                // Process changesets in current file
                processChangeSetsInFile(fileContent, normalizedPath, fileFormat);

                // Handle include/includeAll directives
                processIncludeDirectives(fileContent, normalizedPath, fileFormat);
                // Errors are appended in this order: changeSets, include, includeAll, then
                // rollbackSqlFile.
                processIncludeAllDirectives(fileContent, normalizedPath, fileFormat);

                // Handle rollbackSqlFile directives
                processRollbackSqlFileDirectives(fileContent, normalizedPath, fileFormat);

            } finally {
                // Popping in finally keeps the stack matched to the recursion even when processing
                // throws.
                includeStack.removeLast();
            }

        } catch (IOException e) {
            throw new LiquibaseException("Error processing changelog: " + changelogPath, e);
        }
    }

    /**
     * Processes changesets in the current file by extracting raw changeset content
     * from the file stream and applying validation rules.
     */
    private void processChangeSetsInFile(String fileContent, String changelogPath, String fileFormat) {
        // Extract changesets from the normalized file content
        List<RawChangeSet> rawChangeSets = extractRawChangeSets(fileContent, changelogPath, fileFormat);
        // Apply all validators to each changeset
        for (RawChangeSet rawChangeSet : rawChangeSets) {
            for (ValidatorFilter validator : validators) {
                // Every validator runs on every changeSet, so one changeSet can add several
                // errors.
                var changeSetResult = validator.accepts(rawChangeSet);
                if (!changeSetResult.isAccepted()) {
                    validationErrors.add(changeSetResult);
                }
            }
        }
    }

    /**
     * Reads file content from a Resource and normalizes line endings.
     */
    private String readFileContent(Resource resource) throws IOException {
        try (InputStream inputStream = resource.openInputStream()) {
            // "\r\n" must be replaced before "\r"; the reverse order would turn each Windows line
            // break into two.
            String content = StreamUtil.readStreamAsString(inputStream);
            // Normalize \r\n to \n for consistent processing
            return content.replace("\r\n", "\n").replace("\r", "\n");
        }
    }

    /**
     * Normalizes path by resolving "../" and "./" segments.
     */
    private String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }

        // Check if path starts with "/" (absolute path)
        boolean isAbsolute = path.startsWith("/");

        // Only "/" is a separator. For example, "a/./b/../c.xml" gives "a/c.xml", and "/db/x.xml"
        // gives "db/x.xml" because the empty leading part is skipped.
        String[] parts = path.split("/");
        java.util.List<String> normalized = new java.util.ArrayList<>();

        for (String part : parts) {
            if (part.equals("..")) {
                // Go up one directory
                if (!normalized.isEmpty() && !"..".equals(normalized.get(normalized.size() - 1))) {
                    normalized.remove(normalized.size() - 1);
                } else if (!isAbsolute) {
                    // Only keep ".." for relative paths when we can't go up further
                    normalized.add("..");
                }
            } else if (!part.equals(".") && !part.isEmpty()) {
                // Skip "." and empty parts
                normalized.add(part);
            }
        }

        return String.join("/", normalized);
    }

    /**
     * Resolves an include path using the resourceAccessor.
     * First tries the path as-is, then falls back to resolving it relative to the
     * current file.
     */
    private String resolveIncludePathWithResourceAccessor(String includePath, String currentFilePath) throws IOException {
        // First check if the path exists as-is
        Resource directResource = resourceAccessor.get(includePath);
        // The path as written wins over a file of the same name next to the current changelog.
        if (directResource != null && directResource.exists()) {
            return includePath;
        }

        // Use helper to resolve relative to current file
        String resolvedPath = ValidateChangeLogIteratorHelper.resolveIncludePath(includePath, currentFilePath);

        // Verify the resolved path exists
        Resource relativeResource = resourceAccessor.get(resolvedPath);
        if (relativeResource != null && relativeResource.exists()) {
            return resolvedPath;
        }

        // Otherwise return the resolved path anyway (it's the best we can do)
        return resolvedPath;
    }

    /**
     * Determines the file format based on file extension.
     */
    private String determineFileFormat(String changelogPath) {
        // Matching is case-insensitive, and ".yml" and ".yaml" both map to yaml.
        if (changelogPath.toLowerCase().endsWith(".xml")) {
            return "xml";
        } else if (changelogPath.toLowerCase().endsWith(".json")) {
            return "json";
        } else if (changelogPath.toLowerCase().endsWith(".yaml") ||
                changelogPath.toLowerCase().endsWith(".yml")) {
            return "yaml";
        } else if (changelogPath.toLowerCase().endsWith(".sql")) {
            return "sql";
        }
        return "unknown";
    }

    /**
     * Extracts changesets from file content with the extractor for the given format.
     */
    private List<RawChangeSet> extractRawChangeSets(String fileContent, String changelogPath, String fileFormat) {
        switch (fileFormat) {
            case "xml":
                // A new extractor is made for each file, so no extractor state carries over.
                return new XmlChangeSetContentExtractor().extractChangeSets(fileContent, changelogPath, fileFormat);
            case "yaml":
                return new YamlChangeSetContentExtractor().extractChangeSets(fileContent, changelogPath, fileFormat);
            case "json":
                return new JsonChangeSetContentExtractor().extractChangeSets(fileContent, changelogPath, fileFormat);
            case "sql":
                SqlChangeSetContentExtractor sqlExtractor = new SqlChangeSetContentExtractor();
                List<RawChangeSet> sqlChangeSets = sqlExtractor.extractChangeSets(fileContent, changelogPath, fileFormat);
                // Collect any validation errors from the SQL extractor
                validationErrors.addAll(sqlExtractor.getValidationErrors());
                return sqlChangeSets;
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Processes include directives in the current file.
     * Also validates that property names are valid.
     */
    private void processIncludeDirectives(String fileContent, String changelogPath, String fileFormat) throws LiquibaseException {
        try {
            // Include file paths extracted from content (normalized format)
            List<String> includeFiles = ValidateChangeLogIteratorHelper.extractIncludeFiles(fileContent, fileFormat);

            for (String includePath : includeFiles) {
                // The error message uses the path as written in the changelog, not this resolved
                // one.
                String normalizedPath = resolveIncludePathWithResourceAccessor(includePath, changelogPath);

                // Validate include path exists (without requiring errorIfMissing)
                Resource resource = resourceAccessor.get(normalizedPath);
                // Existence is checked here so a missing include becomes a validation error
                // instead of the silent skip in processChangelogFile.
                if (resource != null && resource.exists()) {
                    // File exists, recursively process it
                    processChangelogFile(normalizedPath);
                } else {
                    // File doesn't exist
                    addIncludePathError(includePath, changelogPath, "include file path does not exist");
                }
            }

            // Validate include property names
            validateIncludePropertyNames(fileContent, fileFormat, "include", changelogPath);

        } catch (IOException e) {
            throw new LiquibaseException("Error processing include directives in: " + changelogPath, e);
        }
    }

    /**
     * Processes includeAll directives in the current file.
     * Also validates that property names are valid.
     */
    private void processIncludeAllDirectives(String fileContent, String changelogPath, String fileFormat) throws LiquibaseException {
        try {
            // includeAll directory paths extracted from content (normalized format)
            List<String> includeAllDirs = ValidateChangeLogIteratorHelper.extractIncludeAllDirectories(fileContent, fileFormat);

            for (String dirPath : includeAllDirs) {
                String normalizedPath = resolveIncludePathWithResourceAccessor(dirPath, changelogPath);

                // Validate includeAll directory exists (without requiring errorIfMissingOrEmpty)
                List<String> filesInDir = expandDirectoryToChangelogFiles(normalizedPath);

                // If directory doesn't exist or is empty, check specifically
                if (filesInDir.isEmpty()) {
                    Resource dirResource = resourceAccessor.get(normalizedPath);
                    if (dirResource != null && dirResource.exists()) {
                        // The path exists but yields no changelog files
                        addIncludePathError(dirPath, changelogPath, "includeAll path is a file, not a directory");
                    } else {
                        // Directory doesn't exist
                        addIncludePathError(dirPath, changelogPath, "includeAll directory does not exist");
                    }
                } else {
                    // Process all files in the directory
                    for (String filePath : filesInDir) {
                        // Each file goes through the same cycle and already-processed checks as a
                        // single include.
                        processChangelogFile(filePath);
                    }
                }
            }

            // Validate includeAll property names
            validateIncludePropertyNames(fileContent, fileFormat, "includeAll", changelogPath);

        } catch (IOException e) {
            throw new LiquibaseException("Error processing includeAll directives in: " + changelogPath, e);
        }
    }

    /**
     * Expands a directory path to include all changelog files in that directory.
     * This is used for includeAll directives.
     */
    private List<String> expandDirectoryToChangelogFiles(String dirPath) {
        try {
            // The search is recursive, so changelogs in subdirectories are included too.
            List<Resource> resources = resourceAccessor.search(dirPath, true);
            List<String> changelogFiles = new ArrayList<>();

            for (Resource resource : resources) {
                String path = resource.getPath();
                if (ValidateChangeLogIteratorHelper.isChangelogFile(path)) {
                    changelogFiles.add(path);
                }
            }

            // Sort for consistent processing
            Collections.sort(changelogFiles);
            return changelogFiles;
        } catch (IOException e) {
            // Return empty list if directory doesn't exist or can't be searched
            return Collections.emptyList();
        }
    }

    /**
     * Adds a validation error for an invalid include path.
     */
    private void addIncludePathError(String includePath, String changelogPath, String errorMessage) {
        // Path errors have no real changeSet, so id and author are "unknown" and only the
        // changelog path identifies them.
        RawChangeSet errorChangeSet = new RawChangeSet("unknown", "unknown", changelogPath);
        ChangeSetFilterResult error = new ChangeSetFilterResult(
                false,
                String.format("'%s' %s", includePath, errorMessage),
                ChangeSetFilter.class,
                "invalidIncludePath",
                "include/includeAll",
                errorChangeSet
        );
        validationErrors.add(error);
    }

    /**
     * Adds a validation error describing the include chain that leads back to a file
     * already on the include stack.
     */
    private void addCircularIncludeError(String includedPath) {
        List<String> chain = new ArrayList<>(includeStack);
        // The includedPath is known to be on the stack, so indexOf is not -1. For a stack [root,
        // a, b] and a repeated a, the chain is a -> b -> a.
        chain = chain.subList(chain.indexOf(includedPath), chain.size());
        chain.add(includedPath);

        // The error is attributed to the top of the stack, which is the file containing the
        // include.
        RawChangeSet circularErrorChangeSet = new RawChangeSet("unknown", "unknown", includeStack.peekLast());
        ChangeSetFilterResult circularError = new ChangeSetFilterResult(
                false,
                String.format("'%s' circular reference detected: %s", includedPath, String.join(" -> ", chain)),
                ChangeSetFilter.class,
                "circularInclude",
                CIRCULAR_INCLUDE_DISPLAY_NAME,
                circularErrorChangeSet
        );
        validationErrors.add(circularError);
    }

    /**
     * Processes rollbackSqlFile directives in the current file.
     */
    private void processRollbackSqlFileDirectives(String fileContent, String changelogPath, String fileFormat) throws LiquibaseException {
        try {
            List<String> rollbackSqlFiles = ValidateChangeLogIteratorHelper.extractRollbackSqlFiles(fileContent, fileFormat);

            for (String rollbackPath : rollbackSqlFiles) {
                String normalizedPath = resolveIncludePathWithResourceAccessor(rollbackPath, changelogPath);

                // Validate rollbackSqlFile path exists
                Resource resource = resourceAccessor.get(normalizedPath);
                if (resource == null || !resource.exists()) {
                    // File doesn't exist
                    addRollbackSqlFileError(rollbackPath, changelogPath, "rollback SQL file path does not exist");
                }
                // Note: We don't recursively process SQL rollback files since they're not changelogs
            }

        } catch (IOException e) {
            throw new LiquibaseException("Error processing rollbackSqlFile directives in: " + changelogPath, e);
        }
    }

    /**
     * Adds a validation error for an invalid rollbackSqlFile path.
     */
    private void addRollbackSqlFileError(String rollbackPath, String changelogPath, String errorMessage) {
        RawChangeSet errorChangeSet = new RawChangeSet("unknown", "unknown", changelogPath);
        ChangeSetFilterResult error = new ChangeSetFilterResult(
                false,
                String.format("'%s' %s", rollbackPath, errorMessage),
                ChangeSetFilter.class,
                "invalidRollbackSqlFilePath",
                "rollbackSqlFile",
                errorChangeSet
        );
        validationErrors.add(error);
    }

    /**
     * Validates include/includeAll property names.
     * Reports every property name that is not in the known set for the directive.
     *
     * @param fileContent the normalized file content
     * @param fileFormat the file format (xml, yaml, json, sql)
     * @param directiveType "include" or "includeAll"
     * @param changelogPath the path of the changelog file being examined
     */
    private void validateIncludePropertyNames(String fileContent, String fileFormat, String directiveType, String changelogPath) {
        Set<String> validProperties;
        List<String> propertyNames;

        // Any directiveType other than "include" is checked against the includeAll set.
        if ("include".equals(directiveType)) {
            validProperties = new HashSet<>(Arrays.asList(
                    "file", "relativeToChangelogFile", "errorIfMissing",
                    "context", "contextFilter", "labels", "ignore", "logicalFilePath"
            ));
            propertyNames = ValidateChangeLogIteratorHelper.extractIncludePropertyNames(fileContent, fileFormat);
        } else { // includeAll
            validProperties = new HashSet<>(Arrays.asList(
                    "path", "errorIfMissingOrEmpty", "relativeToChangelogFile",
                    "resourceFilter", "filter",
                    "resourceComparator",
                    "context", "contextFilter", "labels", "ignore",
                    "minDepth", "maxDepth", "endsWithFilter", "logicalFilePath"));
            propertyNames = ValidateChangeLogIteratorHelper.extractIncludeAllPropertyNames(fileContent, fileFormat);
        }

        for (String propName : propertyNames) {
            // Matching is case-sensitive, and each unknown name is reported every time it occurs.
            if (!validProperties.contains(propName)) {
                addInvalidPropertyError(propName, directiveType, changelogPath);
            }
        }
    }

    /**
     * Adds an error for an invalid include/includeAll property name.
     */
    private void addInvalidPropertyError(String propertyName, String directiveType, String changelogPath) {
        // The documentation link is chosen by directive type.
        String docUrl = "include".equals(directiveType)
                ? "https://docs.liquibase.com/secure/reference-guide-5-0/changelog-attributes/include"
                : "https://docs.liquibase.com/secure/reference-guide-5-0/changelog-attributes/includeall";

        RawChangeSet errorChangeSet = new RawChangeSet("unknown", "unknown", changelogPath);
        ChangeSetFilterResult error = new ChangeSetFilterResult(
                false,
                String.format("'%s' is not a valid '%s' property. Learn more: %s",
                        propertyName, directiveType, docUrl),
                ChangeSetFilter.class,
                "invalidIncludeProperty",
                directiveType,
                errorChangeSet
        );
        validationErrors.add(error);
    }
}

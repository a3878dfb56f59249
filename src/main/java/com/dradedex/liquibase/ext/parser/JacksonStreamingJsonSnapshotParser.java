/*
 * Builds a database snapshot from JSON by walking Jackson tokens and reading only small subtrees
 * as trees; without a valid Pro license it defers to the parent parser. parse opens the resource
 * and hands the stream to parseStreaming, which moves to the "snapshot" field and dispatches each
 * of its sections. "database" creates an offline Database and the snapshot, "metadata" becomes
 * plain Java values, and "referencedObjects" and "objects" are streamed into maps keyed
 * "type#snapshotId". The snapshot then resolves references across those maps. The "database"
 * section must come before either objects section.
 */
package com.dradedex.liquibase.ext.parser;

import com.dradedex.liquibase.ext.snapshot.ProRestoredDatabaseSnapshot;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.exception.LiquibaseParseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.core.ParsedNode;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;

/**
 * JSON snapshot parser using Jackson's streaming JsonParser API.
 *
 * This parser avoids loading the entire JSON tree into memory by streaming through
 * the JSON incrementally, processing one object at a time. This reduces
 * memory usage for large snapshots.
 */
public class JacksonStreamingJsonSnapshotParser extends ProJsonSnapshotParser {

    /**
     * Progress is logged each time a section's running count reaches a multiple of this, e.g. at
     * 50000 and 100000.
     */
    private static final int PROGRESS_LOG_INTERVAL = 50000;

    @Override
    public DatabaseSnapshot parse(String path, ResourceAccessor resourceAccessor) throws LiquibaseParseException {
        // Without a valid license the inherited, non-streaming parse is used.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return super.parse(path, resourceAccessor);
        }

        try {
            final Resource resource = resourceAccessor.get(path);
            // A missing resource is reported as a parse error that names the path.
            if (resource == null) {
                throw new LiquibaseParseException(path + " does not exist");
            }

            try (InputStream inputStream = resource.openInputStream()) {
                return parseStreaming(inputStream, path, resourceAccessor);
            }
        } catch (LiquibaseParseException e) {
            // Rethrown unchanged so it is not wrapped a second time by the generic handler below.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an unknown class name or bad number, is wrapped as a
            // parse error.
            throw new LiquibaseParseException(e);
        }
    }

    DatabaseSnapshot parseStreaming(InputStream inputStream, String path, ResourceAccessor resourceAccessor) throws Exception {
        ObjectMapper mapper = new ObjectMapper();

        // Bytes are decoded with the configured output file encoding, so the snapshot is read in
        // the same encoding it is expected to be written in.
        try (JsonParser parser = mapper.getFactory().createParser(new InputStreamReader(inputStream, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue()))) {

            // Initialize fields to be populated during parsing
            Database database = null;
            // Stays null until the "database" section is read, and a null here after the loop is
            // an error.
            ProRestoredDatabaseSnapshot snapshot = null;
            Map<String, Object> metadata = null;
            Map<String, DatabaseObject> referencedObjectsMap = new HashMap<>();
            Map<String, DatabaseObject> objectsMap = new HashMap<>();
            // Receives entries from both object sections; if both hold the same key, the section
            // read later wins.
            Map<String, DatabaseObject> allObjects = new HashMap<>();
            // Maps each snapshot id to an object name, filled as objects load and handed to the
            // snapshot afterward.
            Map<String, String> snapshotIdToName = new HashMap<>();

            // Navigate to "snapshot" field
            advanceToField(parser, "snapshot");

            // Stream through the snapshot object fields
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                // The loop starts on the snapshot object's START_OBJECT, so each nextToken here
                // lands on a FIELD_NAME until the closing brace.
                String fieldName = parser.currentName();
                // Every handler below expects the parser on the first token of the field's value.
                parser.nextToken(); // Move to field value

                switch (fieldName) {
                    case "database":
                        database = parseDatabaseSection(parser, mapper);
                        // The snapshot is created here, which is why the object sections need this
                        // section first.
                        snapshot = new ProRestoredDatabaseSnapshot(database);
                        break;

                    case "metadata":
                        metadata = parseMetadataSection(parser, mapper);
                        break;

                    case "referencedObjects":
                        // Fails fast if objects appear before the database section.
                        ensureDatabaseInitialized(database, path);
                        streamObjectsSection(parser, mapper, referencedObjectsMap, allObjects, snapshotIdToName, resourceAccessor);
                        break;

                    case "objects":
                        ensureDatabaseInitialized(database, path);
                        streamObjectsSection(parser, mapper, objectsMap, allObjects, snapshotIdToName, resourceAccessor);
                        break;

                    default:
                        // Skips nested content of unknown sections; on a scalar value this does
                        // nothing and the loop moves on.
                        parser.skipChildren();
                        break;
                }
            }

            if (snapshot == null) {
                throw new LiquibaseParseException("JSON snapshot missing required 'database' section: " + path);
            }
            if (metadata != null) {
                // Copies into the snapshot's own metadata map instead of replacing it.
                for (Map.Entry<String, Object> entry : metadata.entrySet()) {
                    snapshot.getMetadata().put(entry.getKey(), entry.getValue());
                }
            }
            snapshot.setSnapshotIdToNameMap(snapshotIdToName);

            // Runs only after all sections are read, so references between referencedObjects and
            // objects can be resolved together.
            snapshot.resolveReferencesAndPopulate(objectsMap, referencedObjectsMap, allObjects);

            handleUnresolvedReferences(snapshot, path);

            return snapshot;
        }
    }

    /**
     * Scans tokens at any depth and stops at the first matching field name, leaving the parser on
     * its value; running out of input raises a parse error.
     */
    private void advanceToField(JsonParser parser, String targetField) throws IOException, LiquibaseParseException {
        while (parser.nextToken() != null) {
            if (parser.currentToken() == JsonToken.FIELD_NAME && targetField.equals(parser.currentName())) {
                parser.nextToken(); // Move to value
                return;
            }
        }
        throw new LiquibaseParseException("Could not find '" + targetField + "' in JSON snapshot");
    }

    /**
     * readTree consumes the whole database object and leaves the parser on its END_OBJECT, so the
     * outer loop's next token is the next field.
     */
    private Database parseDatabaseSection(JsonParser parser, ObjectMapper mapper) throws Exception {
        // Read the database section as a tree
        JsonNode dbNode = mapper.readTree(parser);

        JsonNode shortNameNode = dbNode.get("shortName");
        // Only shortName is required; the version and user fields are optional.
        if (shortNameNode == null) {
            throw new LiquibaseParseException("JSON snapshot 'database' section missing required 'shortName' field");
        }
        String shortName = shortNameNode.asText();

        // Fresh instance of the matching database type, connected offline
        Database database = DatabaseFactory.getInstance().getDatabase(shortName).getClass().getConstructor().newInstance();
        // The connection URL is built from the short name, e.g. "offline:" plus "mysql" gives
        // "offline:mysql".
        OfflineConnection connection = new OfflineConnection("offline:" + shortName, null);

        JsonNode majorVersion = dbNode.get("majorVersion");
        if (majorVersion != null) {
            // Versions are parsed from text, so "14" or 14 both give 14; non-numeric text throws
            // NumberFormatException, which parse wraps.
            connection.setDatabaseMajorVersion(Integer.parseInt(majorVersion.asText()));
        }
        JsonNode minorVersion = dbNode.get("minorVersion");
        if (minorVersion != null) {
            connection.setDatabaseMinorVersion(Integer.parseInt(minorVersion.asText()));
        }
        JsonNode productVersion = dbNode.get("productVersion");
        if (productVersion != null) {
            connection.setProductVersion(productVersion.asText());
        }
        JsonNode user = dbNode.get("user");
        if (user != null) {
            connection.setConnectionUserName(user.asText());
        }

        // The database keeps this offline connection, which carries the versions and user read
        // above.
        database.setConnection(connection);
        return database;
    }

    private Map<String, Object> parseMetadataSection(JsonParser parser, ObjectMapper mapper) throws IOException {
        JsonNode metadataNode = mapper.readTree(parser);
        // LinkedHashMap keeps the metadata keys in file order.
        Map<String, Object> result = new LinkedHashMap<>();

        // Convert metadata entries to plain Java values
        for (Map.Entry<String, JsonNode> entry : metadataNode.properties()) {
            result.put(entry.getKey(), jsonNodeToValue(entry.getValue()));
        }

        return result;
    }

    /**
     * The section value is an object whose field names are class names, each mapping to an array
     * of single-entry wrapper objects.
     */
    private void streamObjectsSection(JsonParser parser, ObjectMapper mapper,
                                             Map<String, DatabaseObject> objectMap,
                                             Map<String, DatabaseObject> allObjects,
                                             Map<String, String> snapshotIdToName,
                                             ResourceAccessor resourceAccessor) throws Exception {
        // The count restarts for each call, so the two sections are counted and logged separately.
        int totalLoaded = 0;

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            // Field name is the object type
            String typeName = parser.currentName();
            parser.nextToken(); // Move to array start

            // Look up the class for this type
            Class<? extends DatabaseObject> objectType = Class.forName(typeName, true, Scope.getCurrentScope().getClassLoader()).asSubclass(DatabaseObject.class);

            // Process each object in the array
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                // Each element wraps the object's fields in a single-entry object
                // Read as tree to get inner object
                JsonNode wrapper = mapper.readTree(parser);

                // Extract the inner object name and fields
                Map.Entry<String, JsonNode> entry = wrapper.properties().iterator().next();
                // Only the wrapper's first property is read; any further properties are ignored.
                String objectTypeName = entry.getKey();
                JsonNode objectFields = entry.getValue();

                // Convert JsonNode to Map for ParsedNode
                Map<String, Object> fieldMap = jsonNodeToMap(objectFields);

                // Create ParsedNode and load the object
                ParsedNode objectNode = new ParsedNode(null, objectTypeName);
                // The fields map becomes the node's value so that DatabaseObject.load can read
                // them.
                objectNode.setValue(fieldMap);

                // The class named by the field must have a public no-argument constructor.
                DatabaseObject databaseObject = objectType.getConstructor().newInstance();
                databaseObject.load(objectNode, resourceAccessor);

                // Add to appropriate map with composite key: "typeName#snapshotId"
                String snapshotId = databaseObject.getSnapshotId();
                // For type name T and snapshot id 5 the key is "T#5"; a null id gives "T#null",
                // and a repeated key replaces the earlier object.
                String key = typeName + "#" + snapshotId;
                objectMap.put(key, databaseObject);
                allObjects.put(key, databaseObject);

                // Build snapshot ID to name map
                String objectName = databaseObject.getName();
                // Objects missing either a name or a snapshot id are left out of the id-to-name
                // map.
                if (objectName != null && snapshotId != null) {
                    snapshotIdToName.put(snapshotId, objectName);
                }

                totalLoaded++;

                if (totalLoaded % PROGRESS_LOG_INTERVAL == 0) {
                    Scope.getCurrentScope().getLog(getClass()).info(
                            "Streaming JSON parser: loaded " + totalLoaded + " objects...");
                }
            }
        }

        // Logs the final count for this section whether or not it reached the interval.
        Scope.getCurrentScope().getLog(getClass()).info(
                "Streaming JSON parser: completed loading " + totalLoaded + " objects");
    }

    /**
     * Convert a JsonNode to a Map for use with DatabaseObject.load().
     */
    private Map<String, Object> jsonNodeToMap(JsonNode objectNode) {
        // Field order is preserved as read.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> entry : objectNode.properties()) {
            map.put(entry.getKey(), jsonNodeToValue(entry.getValue()));
        }
        return map;
    }

    /**
     * Convert a JsonNode to a plain Java object.
     */
    private Object jsonNodeToValue(JsonNode node) {
        // Handles both a missing node and an explicit JSON null.
        if (node == null || node.isNull()) {
            return null;
        } else if (node.isTextual()) {
            return node.asText();
        } else if (node.isBoolean()) {
            return node.asBoolean();
        } else if (node.isInt()) {
            // Checks are ordered from narrow to wide types, so 7 becomes Integer, 5000000000
            // becomes Long and 1.5 becomes Double.
            return node.asInt();
        } else if (node.isLong()) {
            return node.asLong();
        } else if (node.isDouble() || node.isFloat()) {
            return node.asDouble();
        } else if (node.isBigInteger()) {
            return node.bigIntegerValue();
        } else if (node.isBigDecimal()) {
            return node.decimalValue();
        } else if (node.isObject()) {
            // Nested objects and arrays are converted recursively, so the result holds only maps,
            // lists and scalars.
            return jsonNodeToMap(node);
        } else if (node.isArray()) {
            List<Object> list = new ArrayList<>(node.size());
            for (JsonNode element : node) {
                list.add(jsonNodeToValue(element));
            }
            return list;
        } else {
            // Any other node kind, such as binary, falls back to its text form.
            return node.asText();
        }
    }

    /**
     * Ensure that the database section has been parsed before processing objects.
     */
    private void ensureDatabaseInitialized(Database database, String path) throws LiquibaseParseException {
        // A null database means no database section was seen before this point.
        if (database == null) {
            throw new LiquibaseParseException(
                    "JSON snapshot '" + path + "' must contain 'database' section before 'objects'. " +
                    "The 'database' section was not found or appears after the objects.");
        }
    }

    /**
     * Returns 15, which the comment below ranks above ProJsonSnapshotParser so this parser is
     * chosen.
     */
    @Override
    public int getPriority() {
        // Higher priority than ProJsonSnapshotParser
        // to ensure this streaming parser is used instead
        return 15;
    }
}

/*
 * Writes the SQL of a database object to its own file under the external files directory held in
 * the current Liquibase scope, and pulls object or schema names out of stored-logic SQL. The
 * writeObjectSql overloads all narrow to the three-argument one. It builds a relative path from
 * the object type and name, makes that path unique for argument lists and triggers, prefixes
 * catalog or schema as the scope's DiffOutputControl asks, and then writes the text. Both name
 * finders parse the SQL with the scope's SQL parser and read the clause that follows a keyword.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import liquibase.Scope;
import liquibase.diff.output.DiffOutputControl;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.parser.SqlParserFactory;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.MD5Util;
import liquibase.util.StringClauses;
import liquibase.util.StringUtil;

public class ObjectSqlFileUtil {

    public static String writeObjectSql(StoredDatabaseLogic object) {
        return writeObjectSql(object, object.getBody());
    }

    public static String writeObjectSql(DatabaseObject object, String sqlText) {
        return writeObjectSql(object, sqlText, null);
    }

    public static String writeObjectSql(DatabaseObject object, String sqlText, String relativePath) {
        String objectTypeName = object.getClass().getSimpleName().toLowerCase();
        String objectName = object.getName();
        if (relativePath == null) {
            // The default path is the lowercase class simple name plus the object name, e.g.
            // "function/f(int a).sql" for a function named "f(int a)".
            relativePath = objectTypeName + "/" + objectName + ".sql";
            if (objectName != null && objectName.contains("(")) {
                // Replace the argument list with a short hash to keep the file name safe
                String args = objectName.replaceFirst(".+?\\s*(\\(.*\\)).*", "$1");
                // The regex captures from the first "(" after at least one character through the
                // last ")". For "f(int a)" that is "(int a)", so the path becomes "function/f-"
                // plus the first 8 hex characters of its MD5, then ".sql".
                if (args.length() > 0) {
                    relativePath = relativePath.replace(args, "-" + MD5Util.computeMD5(args).substring(0, 8));
                }
            }
        }

        // Trigger files get an 8-character suffix taken from the MD5 of the body, so triggers
        // sharing a name land in separate files. When no body is found, a random identifier is
        // used instead, which changes on every run.
        if (object.getObjectTypeName().equalsIgnoreCase(Trigger.class.getSimpleName())) {
            if (objectName != null) {
                String body = null;
                if (object instanceof StoredDatabaseLogic) {
                    body = ((StoredDatabaseLogic) object).getBody();
                } else {
                    body = object.getAttribute("body", String.class);
                }
                String token = null;
                if (body != null) {
                    token = MD5Util.computeMD5(body).substring(0, 8);
                } else {
                    token = StringUtil.randomIdentifer(8);
                }
                relativePath = relativePath.replace(objectName,
                        String.format("%s-%s", objectName, token));
            }
        }

        // Both scope values "diffOutputControl" and "DiffToChangeLog.externalFilesDir" must be set
        // by the caller before this method runs.
        DiffOutputControl diffOutputControl = Scope.getCurrentScope().get("diffOutputControl", DiffOutputControl.class);
        if (object.getSchema() != null) {
            // With catalog and schema both included, the prefix is "catalog.schema/". Otherwise a
            // non-null catalog alone, or failing that a non-null schema name alone, becomes the
            // single leading directory.
            if (diffOutputControl.getIncludeCatalog() && diffOutputControl.getIncludeSchema()) {
                relativePath = object.getSchema().getCatalogName() + "." + object.getSchema().getName() + "/" + relativePath;
            } else if (diffOutputControl.getIncludeCatalog() && object.getSchema().getCatalogName() != null) {
                relativePath = object.getSchema().getCatalogName() + "/" + relativePath;
            } else if (diffOutputControl.getIncludeSchema() && object.getSchema().getName() != null) {
                relativePath = object.getSchema().getName() + "/" + relativePath;
            }
        }

        Resource externalFilesDir = Scope.getCurrentScope().get("DiffToChangeLog.externalFilesDir", Resource.class);
        Resource file = externalFilesDir.resolve(relativePath);
        // Existing files are not overwritten, so a second object that maps to the same path fails
        // here.
        if (file.exists()) {
            throw new UnexpectedLiquibaseException(file.getUri() + " already exists");
        }
        try (OutputStream outputStream = file.openOutputStream(new OpenOptions());
             OutputStreamWriter osw = new OutputStreamWriter(outputStream)) {
            osw.write(sqlText);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }

        // The returned path starts at the external directory's own name: for a directory whose
        // path ends in "objects", it reads "objects/" followed by the relative path.
        return new File(externalFilesDir.getPath()).getName() + "/" + relativePath;
    }

    public static String findStoredLogicName(String body, String matchAfter) {
        StringClauses.ClauseIterator iterator = Scope.getCurrentScope().getSingleton(SqlParserFactory.class).getSqlParser().parse(body).getClauseIterator();
        // Advances over non-whitespace clauses until one equals matchAfter, ignoring case. If the
        // iterator runs out first, null is returned.
        Object next = iterator.nextNonWhitespace();
        while (next != null && !next.toString().equalsIgnoreCase(matchAfter) && iterator.hasNext()) {
            next = iterator.nextNonWhitespace();
        }
        if (!iterator.hasNext()) {
            return null;
        }
        String name = null;
        // Quotes are dropped and the identifier is split on dots, and the last of up to three
        // parts is the name. So "db.dbo.p1" gives "p1", while four or more parts give null; square
        // brackets are removed afterwards.
        String[] parts = iterator.next().toString().replace("\"", "").split("\\.");
        if (parts.length == 1) {
            name = parts[0];
        } else if (parts.length == 2) {
            name = parts[1];
        } else if (parts.length == 3) {
            name = parts[2];
        }
        if (name == null)
            return null;
        return name.replace("[", "").replace("]", "");
    }

    public static String findSchemaName(String body, String matchAfter) {
        StringClauses.ClauseIterator iterator = Scope.getCurrentScope().getSingleton(SqlParserFactory.class).getSqlParser().parse(body, false, false).getClauseIterator();
        Object next = iterator.nextNonWhitespace();
        while (next != null && !next.toString().equalsIgnoreCase(matchAfter) && iterator.hasNext()) {
            next = iterator.nextNonWhitespace();
        }
        if (!iterator.hasNext()) {
            return null;
        }
        String name = null;
        // The schema is the part just before the name: "dbo.p1" and "db.dbo.p1" both give "dbo",
        // and a bare name gives null.
        String[] parts = iterator.next().toString().replace("\"", "").split("\\.");
        if (parts.length == 2) {
            name = parts[0];
        } else if (parts.length == 3) {
            name = parts[1];
        }
        if (name == null)
            return null;
        return name.replace("[", "").replace("]", "");
    }
}

package com.dradedex.liquibase.ext.metadata;

import java.sql.Types;
import java.util.Map;

/**
 * Maps a DB2 catalog column descriptor to the JDBC type metadata reported by {@code getColumns}.
 *
 * <p>Built-in types give a fixed {@code TYPE_NAME} and a {@code DATA_TYPE} category, along with
 * {@code COLUMN_SIZE}, {@code DECIMAL_DIGITS}, {@code NUM_PREC_RADIX} and {@code CHAR_OCTET_LENGTH}; FOR BIT DATA
 * strings are reported as binary types. User-defined types are split by catalog metatype into DISTINCT and
 * STRUCTURED, taking their size details from the representation type; any other user type maps to
 * {@code OTHER}.
 */
final class Db2ColumnTypeMapper {
    static final String TYPE_NAME = "TYPE_NAME";
    static final String DATA_TYPE = "DATA_TYPE";
    static final String COLUMN_SIZE = "COLUMN_SIZE";
    static final String DECIMAL_DIGITS = "DECIMAL_DIGITS";
    static final String NUM_PREC_RADIX = "NUM_PREC_RADIX";
    static final String CHAR_OCTET_LENGTH = "CHAR_OCTET_LENGTH";

    /** The system schema of the DB2-owned built-in types (e.g. {@code SYSIBM.VARCHAR}). */
    static final String BUILT_IN_TYPE_SCHEMA = "SYSIBM";

    /** The catalog {@code METATYPE} values for DISTINCT and STRUCTURED user-defined types. */
    static final String METATYPE_DISTINCT = "T";
    static final String METATYPE_STRUCTURED = "R";

    /** The codepage (0) a FOR BIT DATA string carries. */
    private static final int BIT_DATA_CODEPAGE = 0;

    /** One column's catalog type descriptor. */
    record CatalogType(String typeName, int length, int scale, int codepage, Integer stringUnitsLength) {
    }

    /** A user type's catalog identity for the distinct-versus-structured split. */
    record UserType(String metatype, CatalogType representation) {
    }

    /** The {@code getColumns} JDBC view of one column's type. */
    record JdbcType(String typeName, int dataType, Integer columnSize, Integer decimalDigits, Integer radix,
                    Integer charOctetLength) {
        /**
         * All six keys are always written, so a detail a type lacks becomes an explicit null in
         * the row.
         */
        final void putInto(Map<String, Object> row) {
            row.put(TYPE_NAME, typeName);
            row.put(DATA_TYPE, dataType);
            row.put(COLUMN_SIZE, columnSize);
            row.put(DECIMAL_DIGITS, decimalDigits);
            row.put(NUM_PREC_RADIX, radix);
            row.put(CHAR_OCTET_LENGTH, charOctetLength);
        }
    }

    private Db2ColumnTypeMapper() {
    }

    /**
     * Maps a column's type. Built-in ({@code SYSIBM}) types ignore {@code userType}; user-defined types require
     * it ({@code null} would be unresolvable and maps to an opaque name).
     */
    static JdbcType map(String typeSchema, CatalogType column, UserType userType) {
        if (BUILT_IN_TYPE_SCHEMA.equals(typeSchema)) {
            return forBuiltIn(column);
        }
        // Non-built-in types report a quoted, schema-qualified name, e.g. schema APP and type
        // MONEY give "APP"."MONEY".
        String quoted = "\"" + typeSchema + "\".\"" + column.typeName() + "\"";
        // A null userType, or one with any metatype besides T or R, falls through to OTHER with no
        // size details.
        String metatype = userType == null ? null : userType.metatype();
        if (METATYPE_DISTINCT.equals(metatype)) {
            // DISTINCT and STRUCTURED types need a non-null representation; forUserDefined reads
            // it without a null check.
            return forUserDefined(quoted, Types.DISTINCT, userType.representation());
        }
        if (METATYPE_STRUCTURED.equals(metatype)) {
            return forUserDefined(quoted, Types.STRUCT, userType.representation());
        }
        return new JdbcType(quoted, Types.OTHER, null, null, null, null);
    }

    /**
     * Switching on a null type name throws NullPointerException. An unknown name maps to OTHER,
     * keeping the catalog length as its size.
     */
    static JdbcType forBuiltIn(CatalogType type) {
        switch (type.typeName()) {
            case "SMALLINT":
            case "INTEGER":
            case "BIGINT":
            case "DECIMAL":
            case "REAL":
            case "DOUBLE":
            case "DECFLOAT":
                return forNumeric(type);
            case "CHARACTER":
            case "VARCHAR":
            case "LONG VARCHAR":
            case "CLOB":
                return forCharacter(type);
            case "GRAPHIC":
            case "VARGRAPHIC":
            case "LONG VARGRAPHIC":
            case "DBCLOB":
                return forGraphic(type);
            case "BINARY":
                return new JdbcType("BINARY", Types.BINARY, type.length(), null, null, type.length());
            case "VARBINARY":
                return new JdbcType("VARBINARY", Types.VARBINARY, type.length(), null, null, type.length());
            case "BLOB":
                return new JdbcType("BLOB", Types.BLOB, type.length(), null, null, type.length());
            case "DATE":
                // DATE and TIME sizes are the character widths of their text forms: 10 for
                // yyyy-mm-dd and 8 for hh:mm:ss.
                return new JdbcType("DATE", Types.DATE, 10, null, null, null);
            case "TIME":
                return new JdbcType("TIME", Types.TIME, 8, 0, null, null);
            case "TIMESTAMP":
                // The size is the 20-character text width of the date, time and dot, plus the
                // fractional digits; scale 6 gives 26.
                return new JdbcType("TIMESTAMP", Types.TIMESTAMP, 20 + type.scale(), type.scale(), null, null);
            case "BOOLEAN":
                return new JdbcType("BOOLEAN", Types.BOOLEAN, 1, null, null, null);
            case "XML":
                return new JdbcType("XML", Types.OTHER, 0, null, null, 0);
            case "REFERENCE":
                return new JdbcType("\"SYSIBM\".\"REFERENCE\"", Types.REF, 0, null, null, null);
            default:
                return new JdbcType(type.typeName(), Types.OTHER, type.length(), null, null, null);
        }
    }

    private static JdbcType forNumeric(CatalogType type) {
        switch (type.typeName()) {
            case "SMALLINT":
                // Integer sizes are decimal precisions with radix 10.
                return new JdbcType("SMALLINT", Types.SMALLINT, 5, 0, 10, null);
            case "INTEGER":
                return new JdbcType("INTEGER", Types.INTEGER, 10, 0, 10, null);
            case "BIGINT":
                return new JdbcType("BIGINT", Types.BIGINT, 19, 0, 10, null);
            case "DECIMAL":
                return new JdbcType("DECIMAL", Types.DECIMAL, type.length(), type.scale(), 10, null);
            case "REAL":
                // REAL and DOUBLE report their mantissa precision in bits, 24 and 53, so the radix
                // is 2.
                return new JdbcType("REAL", Types.REAL, 24, null, 2, null);
            case "DOUBLE":
                return new JdbcType("DOUBLE", Types.DOUBLE, 53, null, 2, null);
            default: // DECFLOAT, 16 or 34 digits, reported with DATA_TYPE 1111 (OTHER).
                // A catalog length of 8 means 16 digits; any other length reports 34.
                return new JdbcType("DECFLOAT", Types.OTHER, type.length() == 8 ? 16 : 34, null, 10, null);
        }
    }

    private static JdbcType forCharacter(CatalogType type) {
        // Only CHARACTER, VARCHAR, LONG VARCHAR and CLOB reach here, so the bit-data default can
        // only be LONG VARCHAR.
        int octetLength = type.length();
        // CODEPAGE 0 is FOR BIT DATA, surfaced as the BIT type names; a CLOB is never treated as FOR BIT DATA.
        if (type.codepage() != BIT_DATA_CODEPAGE || "CLOB".equals(type.typeName())) {
            // Text types report the string-unit length when one is known.
            Integer columnSize = type.stringUnitsLength() != null ? type.stringUnitsLength() : octetLength;
            // Size may be in string units while the octet length stays in bytes; a string-unit
            // length of 10 with a catalog length of 40 reports 10 and 40.
            switch (type.typeName()) {
                case "CHARACTER":
                    return new JdbcType("CHAR", Types.CHAR, columnSize, null, null, octetLength);
                case "VARCHAR":
                    return new JdbcType("VARCHAR", Types.VARCHAR, columnSize, null, null, octetLength);
                case "LONG VARCHAR":
                    return new JdbcType("LONG VARCHAR", Types.LONGVARCHAR, columnSize, null, null, octetLength);
                default: // CLOB
                    return new JdbcType("CLOB", Types.CLOB, columnSize, null, null, octetLength);
            }
        }
        switch (type.typeName()) {
            case "CHARACTER":
                return new JdbcType("CHAR () FOR BIT DATA", Types.BINARY, octetLength, null, null, octetLength);
            case "VARCHAR":
                return new JdbcType("VARCHAR () FOR BIT DATA", Types.VARBINARY, octetLength, null, null,
                        octetLength);
            default: // LONG VARCHAR
                return new JdbcType("LONG VARCHAR FOR BIT DATA", Types.LONGVARBINARY, octetLength, null, null,
                        octetLength);
        }
    }

    private static JdbcType forGraphic(CatalogType type) {
        // Graphic lengths count double-byte characters; size and octet length are both reported in bytes.
        int octets = type.length() << 1;
        int category;
        switch (type.typeName()) {
            case "GRAPHIC":
                category = Types.CHAR;
                break;
            case "VARGRAPHIC":
                category = Types.VARCHAR;
                break;
            case "LONG VARGRAPHIC":
                category = Types.LONGVARCHAR;
                break;
            default: // DBCLOB
                category = Types.CLOB;
                break;
        }
        // A VARGRAPHIC of length 50 reports both COLUMN_SIZE and CHAR_OCTET_LENGTH as 100.
        return new JdbcType(type.typeName(), category, octets, null, null, octets);
    }

    /**
     * COLUMN_SIZE is the representation's raw catalog length, never doubled, even for graphic
     * types whose octet length is doubled.
     */
    private static JdbcType forUserDefined(String qualifiedName, int dataType, CatalogType representation) {
        Integer decimalDigits;
        switch (representation.typeName()) {
            case "SMALLINT":
            case "INTEGER":
            case "BIGINT":
            case "TIME":
                decimalDigits = 0;
                break;
            case "DECIMAL":
                decimalDigits = representation.scale();
                break;
            case "TIMESTAMP":
                // A TIMESTAMP representation always reports 6 fractional digits, whatever its
                // actual scale.
                decimalDigits = 6;
                break;
            default:
                decimalDigits = null;
                break;
        }
        Integer radix;
        switch (representation.typeName()) {
            case "SMALLINT":
            case "INTEGER":
            case "BIGINT":
            case "DECIMAL":
                radix = 10;
                break;
            case "REAL":
            case "DOUBLE":
                radix = 2;
                break;
            default:
                radix = null;
                break;
        }
        Integer charOctetLength;
        switch (representation.typeName()) {
            case "CHARACTER":
            case "VARCHAR":
            case "LONG VARCHAR":
            case "CLOB":
            case "BLOB":
                charOctetLength = representation.length();
                break;
            case "GRAPHIC":
            case "VARGRAPHIC":
            case "LONG VARGRAPHIC":
            case "DBCLOB":
                // Graphic representations count double-byte characters; length 20 gives 40 octets.
                charOctetLength = representation.length() << 1;
                break;
            default:
                charOctetLength = null;
                break;
        }
        return new JdbcType(qualifiedName, dataType, representation.length(), decimalDigits, radix, charOctetLength);
    }
}

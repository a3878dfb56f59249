/*
 * Models a table check constraint as a Liquibase database object whose properties all live in the
 * inherited attribute map, under keys such as name, table, body, disabled, validate and
 * columnLevel. Schema and containing object are both read through the table attribute, so a
 * constraint with no table has neither. Identity is case-insensitive by name, plus schema when
 * both sides have one, and comparison and hashing follow that rule.
 */
package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import liquibase.license.LicenseServiceUtils;
import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.ReportableContainer;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

public class CheckConstraint extends AbstractDatabaseObject implements ReportableContainer {

    public CheckConstraint() {
        // Seeds disabled so that isDisabled, which reads the attribute without a default and
        // unboxes it, has a value before any setter runs.
        setAttribute("disabled", Boolean.FALSE);
    }

    @Override
    public DatabaseObject[] getContainingObjects() {
        Table table = getTable();
        if (table == null) {
            // With no table there is no container, and null is returned rather than an empty
            // array.
            return null;
        }
        return new DatabaseObject[] { table };
    }

    @Override
    public String getReportTypeName() {
    	return getObjectTypeName();	
    }

    @Override
    public boolean snapshotByDefault() {
        // Snapshots include check constraints by default only while a valid Pro license is
        // reported.
        if(LicenseServiceUtils.isProLicenseValid()) {
            return true;
		}
        return false;
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public CheckConstraint setName(String name) {
    	setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        if (getTable() == null) {
            return null;
        }
        return getTable().getSchema();
    }

    public Table getTable() {
        return getAttribute("table", Table.class);
    }

    public CheckConstraint setTable(Table table) {
    	setAttribute("table", table);
        return this;
    }

	public CheckConstraint setDisabled(boolean disabled) {
		setAttribute("disabled", disabled);
		return this;
	}

	public boolean isDisabled() {
		return getAttribute("disabled", Boolean.class);
	}

	public CheckConstraint setValidate(boolean validate) {
		setAttribute("validate", validate);
		return this;
	}

	public boolean isValidate() {
		// An unset attribute reads as true, so constraints count as validated unless
		// setValidate(false) was called.
		return getAttribute("validate", Boolean.TRUE);
	}

	public String getBody() {
		return getAttribute("body", String.class);
	}

	public CheckConstraint setBody(String body) {
		setAttribute("body", body);
		return this;
	}

	public boolean isColumnLevel() {
		// An unset attribute reads as false, so constraints are table-level unless marked
		// otherwise.
		return getAttribute("columnLevel", Boolean.FALSE);
	}

	public CheckConstraint setColumnLevel(boolean columnLevel) {
		setAttribute("columnLevel", columnLevel);
		return this;
	}

	@Override
    public String toString() {
		Table table = getTable();
		if (table == null) {
			return getName();
		}
		return getName() + " on " + table.getName();
    }
    
	@Override
	public int compareTo(Object other) {
		// Constraints that are equal by schema and name always compare as equal
		if (this.equals(other)) {
			return 0;
		}

		return super.compareTo(other);
	}

    @Override
    public boolean equals(Object o) {
    	if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CheckConstraint that = (CheckConstraint) o;

        // Schemas are compared by their string form, ignoring case. If either side lacks a schema,
        // only names are compared, so CK_A in schema S equals ck_a with no table.
        if (getSchema() != null && that.getSchema() != null) {
            return (getSchema().toString().equalsIgnoreCase(that.getSchema().toString()))
                    && (getName() == null ? that.getName() == null : getName().equalsIgnoreCase(that.getName()));
        } else {
            return (getName().equalsIgnoreCase(that.getName()));
        }
    }

    @Override
    public int hashCode() {
        // Hashes only the trimmed, lowercased name, so "CK_A" and "ck_a" hash alike, matching
        // case-insensitive equality. A null name hashes as the empty string.
        return StringUtil.trimToEmpty(getName()).toLowerCase().hashCode();
    }
    
}

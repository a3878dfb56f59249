// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.structure;

/**
 * A database object that reports the objects it holds under its own type name.
 */
public interface ReportableContainer {

    String getReportTypeName();
}

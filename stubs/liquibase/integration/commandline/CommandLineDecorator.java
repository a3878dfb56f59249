// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.integration.commandline;

import picocli.CommandLine;

/**
 * Lets an extension adjust the command line before it parses the arguments.
 */
public interface CommandLineDecorator {

    void decorate(CommandLine commandLine);

    void prepareForArgs(CommandLine commandLine, String[] args);
}

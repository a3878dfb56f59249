package liquibase.license.pro.keygen;

import liquibase.integration.commandline.CommandLineDecorator;

import picocli.CommandLine;

/**
 * Marks the run as started from the command line when the CLI applies its decorators.
 */
public final class LicenseCommandLineMarker implements CommandLineDecorator {

	@Override
	public final void decorate(CommandLine commandLine) {
		// Both hooks mark the run, so it is marked whichever of them the CLI invokes.
		LicenseConsole.markCommandLine();
	}

	@Override
	public final void prepareForArgs(CommandLine commandLine, String[] args) {
		LicenseConsole.markCommandLine();
	}
}

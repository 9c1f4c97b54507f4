package dalveza.portfolio.server.dto;

/**
 * How the last sending of diagnostic data to support went; stored by name, followed by a date.
 */
public enum DiagnosticStatus {
	sending,
	success,
	error
}

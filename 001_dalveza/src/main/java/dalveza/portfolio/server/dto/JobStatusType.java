package dalveza.portfolio.server.dto;

/**
 * The state of an asynchronous job, as reported in its JobStatus. Sent by name.
 */
public enum JobStatusType {
	queued,
	inProgress,
	canceled,
	complete
}

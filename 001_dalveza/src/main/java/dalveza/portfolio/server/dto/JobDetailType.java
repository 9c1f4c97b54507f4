package dalveza.portfolio.server.dto;

/**
 * The details a JobStatus carries; each travels as an attribute named by the constant.
 */
public enum JobDetailType {
	totalFiles,
	currentIndex,
	filesWithErrors,
	downloadLocation,
	downloadFilename
}

package dalveza.portfolio.server.dto;

/**
 * What a catalog keeps out when cataloging: path exclusions (name = exclusion type,
 * value = text) and the file types it accepts. Null file types mean none have been stored
 * yet; a new instance allows all file types.
 */
public class ExclusionInfo {

	private Attribute[] pathExclusions;
	private boolean allowAllFileTypes = true;
	private FileType[] fileTypes;

	public ExclusionInfo() {
	}

	public Attribute[] getPathExclusions() {
		return pathExclusions;
	}

	public void setPathExclusions(Attribute[] pathExclusions) {
		this.pathExclusions = pathExclusions;
	}

	public boolean getAllowAllFileTypes() {
		return allowAllFileTypes;
	}

	public void setAllowAllFileTypes(boolean allowAllFileTypes) {
		this.allowAllFileTypes = allowAllFileTypes;
	}

	public FileType[] getFileTypes() {
		return fileTypes;
	}

	public void setFileTypes(FileType[] fileTypes) {
		this.fileTypes = fileTypes;
	}
}

package dalveza.portfolio.server.dto;

/**
 * A named group of file extensions a catalog accepts or not (one entry of ExclusionInfo).
 */
public class FileType {

	private String title;
	private boolean enabled;
	private String[] extensions;

	public FileType() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String[] getExtensions() {
		return extensions;
	}

	public void setExtensions(String[] extensions) {
		this.extensions = extensions;
	}
}

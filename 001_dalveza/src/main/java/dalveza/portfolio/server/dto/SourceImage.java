package dalveza.portfolio.server.dto;

/**
 * Which image a job or a video request works from: the asset's preview or its original file.
 * Sent by name.
 */
public enum SourceImage {
	preview,
	original;

	/**
	 * @return the source image named s, or null when s is null or names none
	 */
	public static SourceImage fromString(String s) {
		if (null != s) {
			for (SourceImage i : values()) {
				if (i.name().equals(s)) {
					return i;
				}
			}
		}
		return null;
	}
}

package dalveza.portfolio.server.dto;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * What a version history lists about one version of an asset: its id, content version, time,
 * cause, user, comment and the fields it changed. Summaries sort oldest first.
 */
public class AssetVersionSummary implements Comparable<AssetVersionSummary> {

	private String versionId;
	private String contentId;
	private Date timestamp;
	private AssetVersion.AssetVersionCause cause;
	private String userShortName;
	private String comment;
	private Set<String> editedFields = new HashSet<String>();

	public AssetVersionSummary() {
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public AssetVersion.AssetVersionCause getCause() {
		return cause;
	}

	public void setCause(AssetVersion.AssetVersionCause cause) {
		this.cause = cause;
	}

	public String getUserShortName() {
		return userShortName;
	}

	public void setUserShortName(String userShortName) {
		this.userShortName = userShortName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Set<String> getEditedFields() {
		return editedFields;
	}

	public void setEditedFields(Set<String> editedFields) {
		this.editedFields = editedFields;
	}

	/**
	 * Orders by timestamp, oldest first (a summary without a timestamp comes first), then by
	 * version id.
	 */
	@Override
	public int compareTo(AssetVersionSummary o) {
		int result = compareNullsFirst(timestamp, o.timestamp);
		if (0 == result) {
			result = compareNullsFirst(versionId, o.versionId);
		}
		return result;
	}

	private static <T extends Comparable<T>> int compareNullsFirst(T a, T b) {
		if (null == a) {
			return (null == b) ? 0 : -1;
		}
		if (null == b) {
			return 1;
		}
		return a.compareTo(b);
	}
}

package dalveza.portfolio.server.dto;

import java.util.Date;

/**
 * A version of an asset in a vault catalog, as committed to Elasticsearch: who made it, when,
 * why, which content version it points at, and the asset's metadata (JSON text) at that time.
 * Interim versions hold edits that are not yet checked in.
 */
public class AssetVersion {

	/** Why a version was made. Stored in Elasticsearch by name. */
	public enum AssetVersionCause {
		cataloged,
		copied,
		edited,
		checkin,
		interimEdit
	}

	private String catalogId;
	private String assetId;
	private String assetContentId;
	private String userShortName;
	private Date timestamp;
	private AssetVersionCause cause;
	private boolean isInterim;
	private String metadata;
	private String comment;

	public AssetVersion() {
	}

	/**
	 * @return true for the causes that change an existing asset by hand: a check-in or an edit
	 */
	public static boolean isCheckinOrEdit(AssetVersionCause cause) {
		return AssetVersionCause.checkin == cause || AssetVersionCause.edited == cause;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	public String getAssetContentId() {
		return assetContentId;
	}

	public void setAssetContentId(String assetContentId) {
		this.assetContentId = assetContentId;
	}

	public String getUserShortName() {
		return userShortName;
	}

	public void setUserShortName(String userShortName) {
		this.userShortName = userShortName;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public AssetVersionCause getCause() {
		return cause;
	}

	public void setCause(AssetVersionCause cause) {
		this.cause = cause;
	}

	public boolean isInterim() {
		return isInterim;
	}

	public void setIsInterim(boolean isInterim) {
		this.isInterim = isInterim;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}

package dalveza.portfolio.server.dto;

import java.util.Objects;

/**
 * A folder on disk that a catalog watches (autosync): its path, how it is synchronized with
 * the catalog, and its current status flags (Folder.kFlag_*). A vault catalog has one pseudo
 * watch folder for its managed storage (makeVaultFolder).
 *
 * The database keeps the synchronization settings in the legacy form of a sync frequency, a
 * start time and a scan frequency; updateFromLegacyValues, legacySyncFrequencyInSeconds and
 * legacyScanFrequency convert between the two.
 */
public class WatchFolder {

	/** The details GetDetailsForWatchFolder reports, as attribute names. */
	public enum DetailType {
		ItemsBeingAdded,
		ItemsBeingUpdated,
		CurrentOperation
	}

	// legacy scan frequency: 0 = the folder is not watched for changes, 1 = it is watched continuously
	private static final int kLegacyScanNever = 0;
	private static final int kLegacyScanContinuously = 1;

	private String watchFolderId;
	private String path;
	private SyncOptions synchronize;
	private boolean scanContinuouslyForChanges;
	private int syncFrequencyInSeconds;
	private int syncStartTimeInSecondsFromMidnight;
	private boolean removeMissingItems;
	private String catalogingOptionsId;
	private int currentStatus;

	public WatchFolder() {
	}

	/**
	 * @return the pseudo watch folder of a vault catalog: the root of its managed storage, with
	 * an empty path and the catalog's name as its id; nothing on disk is watched
	 */
	public static WatchFolder makeVaultFolder(String catalogName) {
		WatchFolder result = new WatchFolder();
		result.setWatchFolderId(catalogName);
		result.setPath("");
		return result;
	}

	/**
	 * @return a watch folder for path as a new catalog gets it: synchronized as soon as changes
	 * are found, missing items removed, default cataloging options
	 */
	public static WatchFolder makeDefaultWatchFolder(String path) {
		WatchFolder result = new WatchFolder();
		result.setPath(path);
		result.setRemoveMissingItems(true);
		result.setScanContinuouslyForChanges(true);
		result.setSynchronize(SyncOptions.whenChangesAreFound);
		result.setCatalogingOptionsId("0");
		return result;
	}

	public String getWatchFolderId() {
		return watchFolderId;
	}

	public void setWatchFolderId(String watchFolderId) {
		this.watchFolderId = watchFolderId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public SyncOptions getSynchronize() {
		return synchronize;
	}

	public void setSynchronize(SyncOptions synchronize) {
		this.synchronize = synchronize;
	}

	public boolean getScanContinuouslyForChanges() {
		return scanContinuouslyForChanges;
	}

	public void setScanContinuouslyForChanges(boolean scanContinuouslyForChanges) {
		this.scanContinuouslyForChanges = scanContinuouslyForChanges;
	}

	public int getSyncFrequencyInSeconds() {
		return syncFrequencyInSeconds;
	}

	public void setSyncFrequencyInSeconds(int syncFrequencyInSeconds) {
		this.syncFrequencyInSeconds = syncFrequencyInSeconds;
	}

	public int getSyncStartTimeInSecondsFromMidnight() {
		return syncStartTimeInSecondsFromMidnight;
	}

	public void setSyncStartTimeInSecondsFromMidnight(int syncStartTimeInSecondsFromMidnight) {
		this.syncStartTimeInSecondsFromMidnight = syncStartTimeInSecondsFromMidnight;
	}

	public boolean getRemoveMissingItems() {
		return removeMissingItems;
	}

	public void setRemoveMissingItems(boolean removeMissingItems) {
		this.removeMissingItems = removeMissingItems;
	}

	public String getCatalogingOptionsId() {
		return catalogingOptionsId;
	}

	public void setCatalogingOptionsId(String catalogingOptionsId) {
		this.catalogingOptionsId = catalogingOptionsId;
	}

	/** @return the folder's status flags (Folder.kFlag_*) */
	public int getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(int currentStatus) {
		this.currentStatus = currentStatus;
	}

	/**
	 * Sets the synchronization settings from their stored (legacy) form: a positive sync
	 * frequency means onSchedule, otherwise a non-zero scan frequency means the folder is
	 * watched continuously (whenChangesAreFound); with neither the folder is not synchronized.
	 */
	public void updateFromLegacyValues(int syncFrequency, int startTime, int scanFrequency) {
		syncStartTimeInSecondsFromMidnight = startTime;
		if (syncFrequency > 0) {
			synchronize = SyncOptions.onSchedule;
			syncFrequencyInSeconds = syncFrequency;
			scanContinuouslyForChanges = false;
		} else if (kLegacyScanNever != scanFrequency) {
			synchronize = SyncOptions.whenChangesAreFound;
			syncFrequencyInSeconds = 0;
			scanContinuouslyForChanges = true;
		} else {
			synchronize = null;
			syncFrequencyInSeconds = 0;
			scanContinuouslyForChanges = false;
		}
	}

	/**
	 * @return the sync frequency to store: the frequency when synchronized on a schedule, else 0
	 */
	public int legacySyncFrequencyInSeconds() {
		return (SyncOptions.onSchedule == synchronize) ? syncFrequencyInSeconds : 0;
	}

	/**
	 * @return the scan frequency to store: continuous when synchronized as changes are found, else never
	 */
	public int legacyScanFrequency() {
		return (SyncOptions.whenChangesAreFound == synchronize) ? kLegacyScanContinuously : kLegacyScanNever;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof WatchFolder)) {
			return false;
		}
		WatchFolder w = (WatchFolder) o;
		return Objects.equals(watchFolderId, w.watchFolderId) && Objects.equals(path, w.path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(watchFolderId, path);
	}
}

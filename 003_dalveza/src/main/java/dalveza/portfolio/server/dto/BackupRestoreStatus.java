package dalveza.portfolio.server.dto;

/**
 * Where the backup/restore service stands: the state of the current (or last) operation,
 * its fault code (0 for none, else the index of the backup/restore fault), the date of
 * the last completed backup, and the disk space a backup needs and has.
 */
public class BackupRestoreStatus {

	/**
	 * The steps of a backup and of a restore, and how each ended.
	 */
	public enum BackupRestoreState {
		NONE,
		BACKUP_PREFLIGHT,
		BACKUP_SHUTTING_DOWN_SERVER,
		BACKUP_BACKING_UP_DATA,
		BACKUP_RESTARTING_SERVER,
		BACKUP_COMPLETE,
		BACKUP_CANCELLED,
		BACKUP_FAILED,
		RESTORE_SHUTTING_DOWN_SERVER,
		RESTORE_RESTORE_DATA,
		RESTORE_RESTARTING_SERVER,
		RESTORE_COMPLETE,
		RESTORE_FAILED
	}

	private BackupRestoreState currentOperationState = BackupRestoreState.NONE;
	private int faultCode;
	private String lastCompleteDate;
	private long spaceAvailable = -1;
	private long spaceRequired = -1;

	public BackupRestoreStatus() {
	}

	public BackupRestoreState getCurrentOperationState() {
		return currentOperationState;
	}

	public void setCurrentOperationState(BackupRestoreState currentOperationState) {
		this.currentOperationState = currentOperationState;
	}

	public int getFaultCode() {
		return faultCode;
	}

	public void setFaultCode(int faultCode) {
		this.faultCode = faultCode;
	}

	/**
	 * ISO 8601 date of the last completed backup.
	 */
	public String getLastCompleteDate() {
		return lastCompleteDate;
	}

	public void setLastCompleteDate(String lastCompleteDate) {
		this.lastCompleteDate = lastCompleteDate;
	}

	/**
	 * Bytes free in the backup directory; -1 when not known.
	 */
	public long getSpaceAvailable() {
		return spaceAvailable;
	}

	public void setSpaceAvailable(long spaceAvailable) {
		this.spaceAvailable = spaceAvailable;
	}

	/**
	 * Bytes a backup needs; -1 when not known.
	 */
	public long getSpaceRequired() {
		return spaceRequired;
	}

	public void setSpaceRequired(long spaceRequired) {
		this.spaceRequired = spaceRequired;
	}
}

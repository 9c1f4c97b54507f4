package dalveza.portfolio.server.dto;

/**
 * When a watch folder is synchronized with its catalog: as soon as changes are found on disk,
 * or on a schedule (every syncFrequencyInSeconds, starting syncStartTimeInSecondsFromMidnight).
 * Sent by name.
 */
public enum SyncOptions {
	whenChangesAreFound,
	onSchedule
}

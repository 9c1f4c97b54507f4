/*
 * A mutable bean of four fields with a no-argument constructor and a getter and setter for each,
 * so values are filled one setter at a time after construction.
 */
package dalveza.portfolio.server.dto;

/**
 * What a media engine reports when queried: whether it answered, and its hardware (or the
 * error it gave).
 */
public class MediaEngineInformation {

	/**
	 * Until set, operational is false, both counts are zero and errorStatus is null, so an object
	 * that was never filled in reads as an engine that did not answer.
	 */
	private boolean operational;
	private int clockSpeedInMegaHertz;
	private int numberOfHardwareThreads;
	private String errorStatus;

	public MediaEngineInformation() {
	}

	public boolean isOperational() {
		return operational;
	}

	public void setOperational(boolean operational) {
		this.operational = operational;
	}

	public int getClockSpeedInMegaHertz() {
		return clockSpeedInMegaHertz;
	}

	public void setClockSpeedInMegaHertz(int clockSpeedInMegaHertz) {
		this.clockSpeedInMegaHertz = clockSpeedInMegaHertz;
	}

	public int getNumberOfHardwareThreads() {
		return numberOfHardwareThreads;
	}

	public void setNumberOfHardwareThreads(int numberOfHardwareThreads) {
		this.numberOfHardwareThreads = numberOfHardwareThreads;
	}

	public String getErrorStatus() {
		return errorStatus;
	}

	public void setErrorStatus(String errorStatus) {
		this.errorStatus = errorStatus;
	}
}

package dalveza.esp.state;

/**
 * The run state of the main server. Its string form ("starting", "started", "stopping", "stopped") is
 * what the servers report and compare, and what {@link #getState(String)} reads back.
 */
public enum State {
	Starting("starting"),
	Started("started"),
	Stopping("stopping"),
	Stopped("stopped");

	private final String value;

	State(String value) {
		this.value = value;
	}

	/**
	 * @param value a state's string form, in any case
	 * @return the state, or null if value names none
	 */
	public static State getState(String value) {
		if (null == value) {
			return null;
		}
		String trimmed = value.trim();
		for (State state : values()) {
			if (state.value.equalsIgnoreCase(trimmed)) {
				return state;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return value;
	}
}

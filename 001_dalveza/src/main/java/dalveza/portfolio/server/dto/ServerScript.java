package dalveza.portfolio.server.dto;

import java.util.Objects;

/**
 * A custom server script a user can run: its display name, its id (the script file name) and
 * how clients should run it. Scripts are equal when their ids and names are equal.
 */
public class ServerScript {

	private String name;
	private String id;
	private boolean hasDownloadResult;
	private boolean processCurrentOrganizer;
	private boolean processNoAssets;

	public ServerScript() {
	}

	public ServerScript(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean getHasDownloadResult() {
		return hasDownloadResult;
	}

	public void setHasDownloadResult(boolean hasDownloadResult) {
		this.hasDownloadResult = hasDownloadResult;
	}

	public boolean getProcessCurrentOrganizer() {
		return processCurrentOrganizer;
	}

	public void setProcessCurrentOrganizer(boolean processCurrentOrganizer) {
		this.processCurrentOrganizer = processCurrentOrganizer;
	}

	public boolean getProcessNoAssets() {
		return processNoAssets;
	}

	public void setProcessNoAssets(boolean processNoAssets) {
		this.processNoAssets = processNoAssets;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ServerScript)) {
			return false;
		}
		ServerScript other = (ServerScript) o;
		return Objects.equals(id, other.id) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name);
	}
}

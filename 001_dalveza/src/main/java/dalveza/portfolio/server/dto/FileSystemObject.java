package dalveza.portfolio.server.dto;

import java.util.Objects;

/**
 * An entry of a folder on the server's file system, as a folder browser lists it: its name,
 * its full path, and whether it is a directory.
 */
public class FileSystemObject {

	private String name;
	private String path;
	private boolean directory;

	public FileSystemObject() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FileSystemObject)) {
			return false;
		}
		FileSystemObject f = (FileSystemObject) o;
		return directory == f.directory && Objects.equals(name, f.name) && Objects.equals(path, f.path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, path, directory);
	}
}

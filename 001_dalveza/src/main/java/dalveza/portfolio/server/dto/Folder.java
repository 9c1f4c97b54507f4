package dalveza.portfolio.server.dto;

import java.util.Arrays;
import java.util.Objects;

/**
 * A folder in the folder tree of a watch folder or of a vault catalog, with its subfolders.
 * flags are the folder's status bits (kFlag_*); in a tree sent to clients flags hold the bits
 * of the folder and all its subfolders and folderFlags the folder's own.
 */
public class Folder {

	/** The folder cannot be reached. */
	public static final int kFlag_Unavailable = 0x01;
	/** The folder has not been scanned completely yet. */
	public static final int kFlag_IncompletelyScanned = 0x02;
	/** Scanning the folder failed. */
	public static final int kFlag_Error = 0x04;
	/** The folder holds files that are not in the catalog yet. */
	public static final int kFlag_FilesToAdd = 0x08;
	/** Assets of the catalog are missing from the folder on disk. */
	public static final int kFlag_FilesMissingOnDisk = 0x10;
	/** Files in the folder changed since they were cataloged. */
	public static final int kFlag_FilesModified = 0x20;

	private String name;
	private Folder[] subfolders;
	private int flags;
	private int folderFlags;
	private int changeNumber;

	public Folder() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Folder[] getSubfolders() {
		return subfolders;
	}

	public void setSubfolders(Folder[] subfolders) {
		this.subfolders = subfolders;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getFolderFlags() {
		return folderFlags;
	}

	public void setFolderFlags(int folderFlags) {
		this.folderFlags = folderFlags;
	}

	public int getChangeNumber() {
		return changeNumber;
	}

	public void setChangeNumber(int changeNumber) {
		this.changeNumber = changeNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Folder)) {
			return false;
		}
		Folder f = (Folder) o;
		return flags == f.flags && folderFlags == f.folderFlags && changeNumber == f.changeNumber
				&& Objects.equals(name, f.name) && Arrays.equals(subfolders, f.subfolders);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hash(name, flags, folderFlags, changeNumber) + Arrays.hashCode(subfolders);
	}
}

package dalveza.portfolio.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An immutable path as the server stores and handles it. A path is a root (its volume) and a list of
 * names below it. The kinds of path, told apart by their syntax:
 * <ul>
 * <li>Managed_Storage: a place in a Vault catalog's own storage, {@code :folder:file.jpg}; the root is ":".</li>
 * <li>Internal_Network: a file on a volume of a host, {@code ::host:volume:folder:file.jpg}; the root is
 * {@code ::host:volume}.</li>
 * <li>UNC: {@code \\server\share\folder\file.jpg}; the root is {@code \\server\share}.</li>
 * <li>Windows: {@code C:\folder\file.jpg}; the root is {@code C:\}.</li>
 * <li>Unix (also Mac OS X): {@code /folder/file.jpg}; the root is "/".</li>
 * <li>Invalid: anything else, and the parent of a root.</li>
 * </ul>
 * The names of the ':' kinds may hold '/' and those of Unix paths ':' (the two swap between Mac HFS and
 * POSIX names); Windows and UNC paths take '/' as well as '\' as separator and are written with '\'.
 * A trailing separator is dropped and, in Windows, UNC and Unix paths, empty names are skipped; "." or
 * ".." as a name, an empty name inside a ':' path and a NUL character make a path Invalid.
 */
public class PortfolioPath {

	/**
	 * The kinds of path.
	 */
	public enum PathType {
		Invalid,
		Managed_Storage,
		Internal_Network,
		UNC,
		Windows,
		Unix
	}

	private static final char INTERNAL_SEPARATOR = ':';

	private static final Pattern WINDOWS_SEPARATORS = Pattern.compile("[\\\\/]");

	private static final Pattern WINDOWS_ROOT = Pattern.compile("[A-Za-z]:([\\\\/].*)?", Pattern.DOTALL);

	private final PathType type;

	/** the root as written, e.g. ":", "::host:volume", "\\server\share", "C:\", "/"; the whole text of an Invalid path */
	private final String root;

	/** names below the root */
	private final List<String> names;

	/** host of an Internal_Network path, server of a UNC path */
	private final String server;

	/** name of the root itself */
	private final String rootName;

	public PortfolioPath(String path) {
		PortfolioPath parsed = parse(path);
		this.type = parsed.type;
		this.root = parsed.root;
		this.names = parsed.names;
		this.server = parsed.server;
		this.rootName = parsed.rootName;
	}

	private PortfolioPath(PathType type, String root, List<String> names, String server, String rootName) {
		this.type = type;
		this.root = root;
		this.names = Collections.unmodifiableList(names);
		this.server = server;
		this.rootName = rootName;
	}

	private static PortfolioPath invalid(String text) {
		return new PortfolioPath(PathType.Invalid, (text == null) ? "" : text, new ArrayList<String>(), null, null);
	}

	private PortfolioPath withNames(List<String> newNames) {
		return new PortfolioPath(type, root, newNames, server, rootName);
	}

	// ------------------------------------------------------------------
	// parsing

	private static PortfolioPath parse(String s) {
		if (s == null || s.isEmpty() || s.indexOf('\0') >= 0) {
			return invalid(s);
		}
		if (s.startsWith("::")) {
			List<String> parts = splitInternal(s.substring(2));
			if (parts == null || parts.size() < 2) {
				return invalid(s);
			}
			String host = parts.get(0);
			String volume = parts.get(1);
			return new PortfolioPath(PathType.Internal_Network, "::" + host + INTERNAL_SEPARATOR + volume,
					new ArrayList<String>(parts.subList(2, parts.size())), host, volume);
		}
		if (s.charAt(0) == INTERNAL_SEPARATOR) {
			List<String> parts = (s.length() == 1) ? new ArrayList<String>() : splitInternal(s.substring(1));
			if (parts == null) {
				return invalid(s);
			}
			return new PortfolioPath(PathType.Managed_Storage, ":", parts, null, ":");
		}
		if (s.startsWith("\\\\")) {
			List<String> parts = splitNative(WINDOWS_SEPARATORS.split(s.substring(2)), true);
			if (parts == null || parts.size() < 2) {
				return invalid(s);
			}
			String serverName = parts.get(0);
			String share = parts.get(1);
			return new PortfolioPath(PathType.UNC, "\\\\" + serverName + "\\" + share,
					new ArrayList<String>(parts.subList(2, parts.size())), serverName, share);
		}
		if (WINDOWS_ROOT.matcher(s).matches()) {
			List<String> parts = splitNative(WINDOWS_SEPARATORS.split(s.substring(2)), true);
			if (parts == null) {
				return invalid(s);
			}
			String drive = s.substring(0, 2);
			return new PortfolioPath(PathType.Windows, drive + "\\", parts, null, drive);
		}
		if (s.charAt(0) == '/') {
			List<String> parts = splitNative(s.split("/"), false);
			if (parts == null) {
				return invalid(s);
			}
			return new PortfolioPath(PathType.Unix, "/", parts, null, "/");
		}
		return invalid(s);
	}

	/**
	 * Splits the text after the leading colon(s) of a ':' path; a single trailing colon is allowed.
	 * @return the names, or null if a name is empty or not allowed
	 */
	private static List<String> splitInternal(String s) {
		if (s.endsWith(":")) {
			s = s.substring(0, s.length() - 1);
		}
		List<String> result = new ArrayList<String>();
		for (String part : s.split(":", -1)) {
			if (part.isEmpty() || !isAllowedName(part)) {
				return null;
			}
			result.add(part);
		}
		return result;
	}

	/**
	 * @return the non-empty parts, or null if one of them is not allowed
	 */
	private static List<String> splitNative(String[] parts, boolean windows) {
		List<String> result = new ArrayList<String>();
		for (String part : parts) {
			if (part.isEmpty()) {
				continue;
			}
			if (!isAllowedName(part) || (windows && part.indexOf(':') >= 0)) {
				return null;
			}
			result.add(part);
		}
		return result;
	}

	private static boolean isAllowedName(String name) {
		return !".".equals(name) && !"..".equals(name) && name.indexOf('\0') < 0;
	}

	private boolean isWindowsLike() {
		return type == PathType.Windows || type == PathType.UNC;
	}

	private boolean rootEndsWithSeparator() {
		return type == PathType.Managed_Storage || type == PathType.Windows || type == PathType.Unix;
	}

	// ------------------------------------------------------------------
	// properties

	public PathType getType() {
		return type;
	}

	/**
	 * @return ':' for Managed_Storage, Internal_Network and Invalid paths, '\' for Windows and UNC
	 *         paths, '/' for Unix paths
	 */
	public char getSeparator() {
		switch (type) {
		case UNC:
		case Windows:
			return '\\';
		case Unix:
			return '/';
		default:
			return INTERNAL_SEPARATOR;
		}
	}

	/**
	 * @return the path as text, without a trailing separator (except for a root that has one)
	 */
	public String getPath() {
		if (type == PathType.Invalid || names.isEmpty()) {
			return root;
		}
		StringBuilder sb = new StringBuilder(root);
		char separator = getSeparator();
		for (int i = 0; i < names.size(); i++) {
			if (i > 0 || !rootEndsWithSeparator()) {
				sb.append(separator);
			}
			sb.append(names.get(i));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getPath();
	}

	/**
	 * @return the path followed by its separator
	 */
	public String pathEndingWithSeparator() {
		return appendSeparator(getPath(), getSeparator());
	}

	/**
	 * @return the last name of the path; for a root its own name (":" for Managed_Storage, the volume of
	 *         an Internal_Network path, the share of a UNC path, "C:" for a drive, "/"); for an Invalid
	 *         path the text after its last ':'
	 */
	public String getName() {
		if (type == PathType.Invalid) {
			return root.substring(root.lastIndexOf(INTERNAL_SEPARATOR) + 1);
		}
		return names.isEmpty() ? rootName : names.get(names.size() - 1);
	}

	/**
	 * @return the extension of the last name (without the dot), or "" if it has none
	 */
	public String getExtension() {
		if (type == PathType.Invalid || names.isEmpty()) {
			return "";
		}
		return getExtensionFromFilename(getName());
	}

	/**
	 * @return the host of an Internal_Network path or the server of a UNC path, otherwise null
	 */
	public String getServer() {
		return server;
	}

	/**
	 * @return the root of this path (itself for an Invalid path)
	 */
	public PortfolioPath getVolume() {
		if (type == PathType.Invalid) {
			return this;
		}
		return withNames(new ArrayList<String>());
	}

	/**
	 * @return the path without its last name; an Invalid, empty path for a root or an Invalid path
	 */
	public PortfolioPath getParent() {
		if (type == PathType.Invalid || names.isEmpty()) {
			return invalid("");
		}
		return withNames(new ArrayList<String>(names.subList(0, names.size() - 1)));
	}

	/**
	 * @return whether the given path lies below this folder (names compared without regard to case)
	 */
	public boolean isContainingFolderOf(String path) {
		if (type == PathType.Invalid) {
			return false;
		}
		PortfolioPath other = new PortfolioPath(path);
		if (other.type != type || !other.root.equalsIgnoreCase(root) || other.names.size() <= names.size()) {
			return false;
		}
		for (int i = 0; i < names.size(); i++) {
			if (!names.get(i).equalsIgnoreCase(other.names.get(i))) {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------
	// building paths

	/**
	 * @param relativePath names separated by this path's separator (Windows and UNC paths take '/' too);
	 *        leading and trailing separators are ignored
	 * @return this path with the names appended
	 */
	public PortfolioPath append(String relativePath) {
		if (relativePath == null || relativePath.isEmpty()) {
			return this;
		}
		if (type == PathType.Invalid) {
			return invalid(appendSeparator(root, INTERNAL_SEPARATOR) + relativePath);
		}
		List<String> added;
		if (isWindowsLike()) {
			added = splitNative(WINDOWS_SEPARATORS.split(relativePath), true);
		} else if (type == PathType.Unix) {
			added = splitNative(relativePath.split("/"), false);
		} else {
			String s = relativePath;
			while (s.startsWith(":")) {
				s = s.substring(1);
			}
			added = s.isEmpty() ? new ArrayList<String>() : splitInternal(s);
		}
		if (added == null) {
			return invalid(pathEndingWithSeparator() + relativePath);
		}
		List<String> newNames = new ArrayList<String>(names);
		newNames.addAll(added);
		return withNames(newNames);
	}

	/**
	 * Appends one name. In a ':' path a ':' in the name becomes '/', in a Unix path a '/' becomes ':'
	 * (as Mac OS shows HFS names in POSIX and back); in a Windows or UNC path a name with '\', '/' or ':'
	 * gives an Invalid path, as does "." or "..".
	 *
	 * @return this path with the name appended; this path for a null or empty name
	 */
	public PortfolioPath appendSingleComponent(String name) {
		if (name == null || name.isEmpty()) {
			return this;
		}
		if (type == PathType.Invalid) {
			return invalid(appendSeparator(root, INTERNAL_SEPARATOR) + name);
		}
		String n = name;
		if (type == PathType.Unix) {
			n = n.replace('/', ':');
		} else if (!isWindowsLike()) {
			n = n.replace(':', '/');
		}
		if (!isAllowedName(n) || (isWindowsLike() && (n.indexOf('\\') >= 0 || n.indexOf('/') >= 0 || n.indexOf(':') >= 0))) {
			return invalid(pathEndingWithSeparator() + name);
		}
		List<String> newNames = new ArrayList<String>(names);
		newNames.add(n);
		return withNames(newNames);
	}

	/**
	 * @return this path with the extension of its last name replaced by the given one, or added to it
	 */
	public PortfolioPath replaceOrAddExtension(String extension) {
		if (type == PathType.Invalid || names.isEmpty()) {
			return invalid(getPath());
		}
		String name = getName();
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String newName = (extension == null || extension.isEmpty()) ? base : base + "." + extension;
		return getParent().appendSingleComponent(newName);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PortfolioPath)) {
			return false;
		}
		PortfolioPath other = (PortfolioPath) o;
		return type == other.type && getPath().equals(other.getPath());
	}

	@Override
	public int hashCode() {
		return 31 * type.hashCode() + getPath().hashCode();
	}

	// ------------------------------------------------------------------
	// helpers on strings

	/**
	 * @return the text followed by the separator, unless it is empty or already ends with it
	 */
	public static String appendSeparator(String path, char separator) {
		if (path == null || path.isEmpty() || path.charAt(path.length() - 1) == separator) {
			return path;
		}
		return path + separator;
	}

	/**
	 * @return the parent of the path as text, or null if the path is null, Invalid or a root
	 */
	public static String parentPath(String path) {
		if (path == null) {
			return null;
		}
		PortfolioPath parent = new PortfolioPath(path).getParent();
		return (parent.getType() == PathType.Invalid) ? null : parent.getPath();
	}

	/**
	 * @return the extension of a file name (the text after its last dot, if the dot is not its first
	 *         character), or ""
	 */
	public static String getExtensionFromFilename(String filename) {
		if (filename == null) {
			return "";
		}
		int dot = filename.lastIndexOf('.');
		return (dot > 0) ? filename.substring(dot + 1) : "";
	}

	/**
	 * @return whether the text is a path of one of the valid kinds
	 */
	public static boolean isValid(String path) {
		return new PortfolioPath(path).getType() != PathType.Invalid;
	}

	/**
	 * Turns a relative HFS path (':' between names, '/' allowed in names) into a relative POSIX path
	 * ('/' between names, ':' allowed in names), and back: ':' and '/' swap.
	 */
	public static String relativePathHfsToPosix(String relativePath) {
		if (relativePath == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(relativePath.length());
		for (int i = 0; i < relativePath.length(); i++) {
			char c = relativePath.charAt(i);
			if (c == ':') {
				c = '/';
			} else if (c == '/') {
				c = ':';
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Turns a relative internal path (':' between names) into a relative path of the file system.
	 *
	 * @param windows true for a Windows file system ('\' between names), false for a POSIX one
	 */
	public static String relativePathInternalToNative(String relativePath, boolean windows) {
		if (relativePath == null) {
			return null;
		}
		return windows ? relativePath.replace(':', '\\') : relativePathHfsToPosix(relativePath);
	}

	/**
	 * Moves a file (or folder) of the file system; the destination must not exist yet.
	 *
	 * @throws IOException if a path is not a file system path or the move fails
	 */
	public static void move(PortfolioPath source, PortfolioPath destination) throws IOException {
		if (!isFileSystemPath(source) || !isFileSystemPath(destination)) {
			throw new IOException("cannot move '" + source + "' to '" + destination + "': not a file system path");
		}
		Files.move(Paths.get(source.getPath()), Paths.get(destination.getPath()));
	}

	private static boolean isFileSystemPath(PortfolioPath p) {
		return p != null && (p.type == PathType.Windows || p.type == PathType.UNC || p.type == PathType.Unix);
	}
}

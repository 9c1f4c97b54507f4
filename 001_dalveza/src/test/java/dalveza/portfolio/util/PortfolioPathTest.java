/*
 * Exercises PortfolioPath for several styles of path: managed storage paths that start with one
 * colon, internal network paths that start with two colons followed by server and volume, UNC
 * paths, Windows drive paths and Unix paths. The tests show how a string is classed or rejected as
 * Invalid and how trailing or doubled separators are removed in normal form. They also show how
 * parents and volumes are found and how names and extensions are read. Further tests cover how
 * relative paths and single names are joined without climbing out of the base, and how relative
 * paths convert between colon and slash forms.
 */
package dalveza.portfolio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dalveza.portfolio.util.PortfolioPath.PathType;

import org.junit.Test;

/**
 * The path model: kinds of path, normal form, parents and volumes, names and extensions, joining and
 * the relative-path conversions.
 */
public class PortfolioPathTest {

	@Test
	public void tellsTheKindsOfPathApart() {
		// A lone colon is the managed storage root.
		assertEquals(PathType.Managed_Storage, new PortfolioPath(":").getType());
		assertEquals(PathType.Managed_Storage, new PortfolioPath(":a:b.jpg").getType());
		assertEquals(PathType.Internal_Network, new PortfolioPath("::host:Macintosh HD:a").getType());
		assertEquals(PathType.UNC, new PortfolioPath("\\\\server\\share\\a").getType());
		assertEquals(PathType.Windows, new PortfolioPath("C:\\a\\b").getType());
		assertEquals(PathType.Windows, new PortfolioPath("d:").getType());
		assertEquals(PathType.Unix, new PortfolioPath("/Users/me/a.jpg").getType());
		// Each string is Invalid: null and empty, relative paths, an empty component, a network
		// path with no volume or an empty one, a UNC path with only a server, parent or
		// current-folder components, a colon inside a Windows path, and a drive letter followed
		// directly by a name.
		for (String bad : new String[] {null, "", "a:b", "relative/path", ":a::b", "::host", "::host:", "\\\\server",
				"/a/../b", ":a:.", "C:\\a:b", "C:foo"}) {
			assertEquals(bad, PathType.Invalid, new PortfolioPath(bad).getType());
			assertFalse(PortfolioPath.isValid(bad));
		}
	}

	@Test
	public void writesPathsInNormalForm() {
		// Trailing and doubled separators are dropped, Windows paths accept either slash and are
		// written with backslashes, and an invalid string keeps its text.
		assertEquals(":a:b", new PortfolioPath(":a:b:").toString());
		assertEquals("::host:vol:a", new PortfolioPath("::host:vol:a:").getPath());
		assertEquals("/a/b", new PortfolioPath("/a//b/").toString());
		assertEquals("C:\\a\\b", new PortfolioPath("C:/a\\b\\").toString());
		assertEquals("\\\\srv\\share\\a", new PortfolioPath("\\\\srv/share/a").toString());
		assertEquals("/", new PortfolioPath("/").toString());
		assertEquals("not a path", new PortfolioPath("not a path").toString());
		assertEquals(':', new PortfolioPath("::host:vol").getSeparator());
		assertEquals('\\', new PortfolioPath("\\\\srv\\share").getSeparator());
		assertEquals('/', new PortfolioPath("/x").getSeparator());
		// Even an invalid string such as a:b reports the colon as its separator.
		assertEquals(':', new PortfolioPath("a:b").getSeparator());
		// A separator is added at the end unless one is already there: the root : is unchanged,
		// while the drive C: gains a backslash.
		assertEquals("::host:vol:a:", new PortfolioPath("::host:vol:a").pathEndingWithSeparator());
		assertEquals(":", new PortfolioPath(":").pathEndingWithSeparator());
		assertEquals("C:\\", new PortfolioPath("C:").pathEndingWithSeparator());
		// Equality compares normal forms and is case-sensitive, although isContainingFolderOf
		// below is not.
		assertEquals(new PortfolioPath(":a:b"), new PortfolioPath(":a:b:"));
		assertFalse(new PortfolioPath(":a:b").equals(new PortfolioPath(":a:B")));
	}

	@Test
	public void walksUpToTheVolume() {
		// The parents of c.jpg climb through b and a to the volume ::host:vol, whose own parent is
		// an Invalid path with empty text.
		PortfolioPath p = new PortfolioPath("::host:vol:a:b:c.jpg");
		assertEquals("::host:vol:a:b", p.getParent().toString());
		assertEquals("::host:vol", p.getVolume().toString());
		assertEquals("vol", p.getVolume().getName());
		assertEquals("host", p.getVolume().getServer());
		assertEquals(p.getVolume(), p.getParent().getParent().getParent());
		PortfolioPath noParent = p.getVolume().getParent();
		assertEquals(PathType.Invalid, noParent.getType());
		assertEquals("", noParent.toString());

		// For managed storage the root : is both the volume and the parent of a top-level item,
		// and the root itself has no parent.
		assertEquals(":", new PortfolioPath(":a").getParent().toString());
		assertEquals(":", new PortfolioPath(":a:b").getVolume().getName());
		assertEquals("", new PortfolioPath(":").getParent().toString());
		assertNull(new PortfolioPath(":a").getServer());
		assertEquals("share", new PortfolioPath("\\\\srv\\share\\x").getVolume().getName());
		assertEquals("srv", new PortfolioPath("\\\\srv\\share\\x").getServer());
		assertEquals("C:\\", new PortfolioPath("C:\\x\\y").getVolume().toString());
		assertEquals("/", new PortfolioPath("/x/y").getVolume().getName());

		assertEquals("::host:vol:a", PortfolioPath.parentPath("::host:vol:a:b.jpg"));
		// parentPath returns null where getParent returns an Invalid path: at a volume, and for
		// null input.
		assertNull(PortfolioPath.parentPath("::host:vol"));
		assertNull(PortfolioPath.parentPath(null));

		PortfolioPath folder = new PortfolioPath("::host:vol:Pictures");
		// Containment ignores the case of folder names, needs a separator after the folder so that
		// Pictures2 does not match, excludes the folder itself and compares the server.
		assertTrue(folder.isContainingFolderOf("::host:vol:pictures:2019:a.jpg"));
		assertFalse(folder.isContainingFolderOf("::host:vol:Pictures"));
		assertFalse(folder.isContainingFolderOf("::host:vol:Pictures2:a.jpg"));
		assertFalse(folder.isContainingFolderOf("::other:vol:Pictures:a.jpg"));
	}

	@Test
	public void readsNamesAndExtensions() {
		// The extension is the text after the last dot of the name and keeps its case; a name with
		// no dot, or with only a leading dot, has none.
		PortfolioPath p = new PortfolioPath(":a:photo.final.JPG");
		assertEquals("photo.final.JPG", p.getName());
		assertEquals("JPG", p.getExtension());
		assertEquals("", new PortfolioPath("/a/README").getExtension());
		assertEquals("", new PortfolioPath("/a/.hidden").getExtension());
		assertEquals("", new PortfolioPath(":").getExtension());
		assertEquals("pdf", PortfolioPath.getExtensionFromFilename("report.pdf"));
		assertEquals("", PortfolioPath.getExtensionFromFilename("report"));
		// Only the last extension is replaced, and one is added where there was none.
		assertEquals(":a:photo.final.xmp", p.replaceOrAddExtension("xmp").toString());
		assertEquals("/a/README.txt", new PortfolioPath("/a/README").replaceOrAddExtension("txt").toString());
	}

	@Test
	public void joinsRelativePathsAndNames() {
		PortfolioPath base = new PortfolioPath("::host:vol:a");
		// append drops trailing separators and leaves the base unchanged; an empty component or ..
		// makes the result Invalid, and Unix and Windows bases accept / in the appended part.
		assertEquals("::host:vol:a:b:c", base.append("b:c:").toString());
		assertEquals("::host:vol:a", base.append("").toString());
		assertEquals(PathType.Invalid, base.append("b::c").getType());
		assertEquals(PathType.Invalid, new PortfolioPath("/x").append("../etc").getType());
		assertEquals("/x/y/z", new PortfolioPath("/x").append("y//z/").toString());
		assertEquals("C:\\x\\y\\z", new PortfolioPath("C:\\x").append("y/z").toString());
		assertEquals("::host:vol:a", base.toString());

		// appendSingleComponent treats its argument as one name: a colon in a name on a colon path
		// becomes / and a slash on a Unix path becomes :, but .. or a backslash in a Windows name
		// gives Invalid, and an empty name returns the base.
		assertEquals("::host:vol:a:12/30.jpg", base.appendSingleComponent("12:30.jpg").toString());
		assertEquals("/x/12:30.jpg", new PortfolioPath("/x").appendSingleComponent("12/30.jpg").toString());
		assertEquals(":b", new PortfolioPath(":").appendSingleComponent("b").toString());
		assertEquals(base, base.appendSingleComponent(""));
		assertEquals(PathType.Invalid, base.appendSingleComponent("..").getType());
		assertEquals(PathType.Invalid, new PortfolioPath("C:\\x").appendSingleComponent("a\\b").getType());

		// appendSeparator adds the separator only when it is missing and leaves an empty string
		// empty.
		assertEquals("::host:vol:a:", PortfolioPath.appendSeparator("::host:vol:a", ':'));
		assertEquals("/x/", PortfolioPath.appendSeparator("/x/", '/'));
		assertEquals("", PortfolioPath.appendSeparator("", ':'));
	}

	@Test
	public void convertsRelativePaths() {
		// The conversion swaps : and / in both directions, so applying it twice gives back the
		// input.
		assertEquals("a/b:c", PortfolioPath.relativePathHfsToPosix("a:b/c"));
		assertEquals("a:b/c", PortfolioPath.relativePathHfsToPosix(PortfolioPath.relativePathHfsToPosix("a:b/c")));
		// True selects backslash as the native separator and false selects slash.
		assertEquals("a\\b", PortfolioPath.relativePathInternalToNative("a:b", true));
		assertEquals("a/b", PortfolioPath.relativePathInternalToNative("a:b", false));
	}
}

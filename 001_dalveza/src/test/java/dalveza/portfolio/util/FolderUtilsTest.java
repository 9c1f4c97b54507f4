/*
 * Lists a temporary folder through FolderUtils and runs the work folder check. The listing test
 * makes folders and files with mixed case, a hidden entry and two suffixes, then reads the names
 * back with a slash after each folder. The expected lists show entries sorted without regard to
 * case, files only when asked for and filtered by suffix, and hidden entries only on request. The
 * work folder test maps each problem to its WorkFolderError and turns the space error into a
 * localized message.
 */
package dalveza.portfolio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dalveza.esp.dto.LocalizableMessage;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FileSystemObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Folder listings for the folder browsers, and the work folder check with its messages.
 */
public class FolderUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Turns a listing into names and adds / after folders, so one comparison checks both the name
	 * and the kind of entry.
	 */
	private static List<String> names(Collection<FileSystemObject> fsos) {
		List<String> result = new ArrayList<String>();
		for (FileSystemObject fso : fsos) {
			result.add(fso.getName() + (fso.isDirectory() ? "/" : ""));
		}
		return result;
	}

	@Test
	public void listsFoldersFilesBySuffixAndHiddenEntriesOnRequest() throws Exception {
		File parent = tmp.newFolder("parent");
		new File(parent, "Zeta").mkdir();
		new File(parent, "alpha").mkdir();
		new File(parent, ".hidden").mkdir();
		Files.write(new File(parent, "b.JPG").toPath(), new byte[1]);
		Files.write(new File(parent, "c.txt").toPath(), new byte[1]);
		String path = parent.getAbsolutePath();

		// Folders only: the hidden folder and both files are left out, and alpha sorts before
		// Zeta.
		assertEquals(Arrays.asList("alpha/", "Zeta/"), names(FolderUtils.getServerFolderContents(path, false, false, null)));
		// The .jpg filter matches b.JPG, so suffixes match without regard to case; c.txt is left
		// out.
		assertEquals(Arrays.asList("alpha/", "b.JPG", "Zeta/"),
				names(FolderUtils.getServerFolderContents(path, true, false, new String[] { ".jpg" })));
		assertEquals(Arrays.asList(".hidden/", "alpha/", "b.JPG", "c.txt", "Zeta/"),
				names(FolderUtils.getServerFolderContents(path, true, true, null)));

		// Each entry carries its absolute path, not only its name.
		FileSystemObject first = FolderUtils.getServerFolderContents(path, false, false, null).iterator().next();
		assertEquals(new File(parent, "alpha").getAbsolutePath(), first.getPath());

		// no folder: the file system roots
		File[] roots = FolderUtils.getFilesInFolder("", false, false, null);
		assertTrue(roots.length > 0);

		try {
			FolderUtils.getServerFolderContents(new File(parent, "missing").getPath(), true, false, null);
			fail("a missing folder cannot be listed");
		} catch (DamEspException e) {
			assertEquals(FaultCode.InvalidPath, e.getFaultCode());
		}
	}

	@Test
	public void checksTheWorkFolderAndNamesItsProblems() throws Exception {
		File folder = tmp.newFolder("work");
		// The second argument is the minimum space; with 1 an existing folder shows no problem.
		assertTrue(FolderUtils.checkWorkFolder(folder, 1L).isEmpty());
		assertEquals(Arrays.asList(FolderUtils.WorkFolderError.doesNotExist),
				FolderUtils.checkWorkFolder(new File(folder, "missing"), 1L));
		assertEquals(Arrays.asList(FolderUtils.WorkFolderError.notAFolder),
				FolderUtils.checkWorkFolder(tmp.newFile("plain"), 1L));

		// A minimum of Long.MAX_VALUE cannot be met, which leaves the space error as the only one.
		List<FolderUtils.WorkFolderError> errors = FolderUtils.checkWorkFolder(folder, Long.MAX_VALUE);
		assertEquals(Arrays.asList(FolderUtils.WorkFolderError.insufficientSpace), errors);

		// The 5 is passed through as the minGB parameter of the message, as text.
		Collection<LocalizableMessage> messages = LocalizableMessageUtils.workFolderErrorsToLocalizedMessages(errors, 5L);
		assertEquals(1, messages.size());
		LocalizableMessage message = messages.iterator().next();
		assertEquals("STATUS_MSG_WORK_FOLDER_SPACE_UNDER_MINIMUM", message.getMessageId());
		assertEquals("minGB", message.getParameters()[0].getName());
		assertEquals("5", message.getParameters()[0].getValue());
	}
}

/*
 * Exercises ImplementationUtils' session, permission and administrator checks, its ignore list of
 * files in use, and its archive inspection. newSession creates a session directly in the
 * SessionFactory singleton, with no login, database or licence involved, and plants catalog
 * permissions in it by reflection, so each test starts from a known membership. assertFault runs a
 * lambda and compares the fault code of the DamEspException it throws. Sessions made here stay in
 * the shared singleton for the rest of the JVM, since no test removes them.
 */
package dalveza.portfolio.server.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The session and permission checks run against SessionFactory's sessions in memory: each session's
 * catalog permissions are put in place as the database would give them, so no database is needed.
 */
public class ImplementationUtilsTest {

	/**
	 * CATALOG is the only catalog newSession grants membership of. OTHER_CATALOG is a well-formed
	 * id that no session belongs to, used to provoke InsufficientPrivileges or a null permission
	 * set.
	 */
	private static final String CATALOG = "0A1B2C3D-0000-4000-8000-000000000001";
	private static final String OTHER_CATALOG = "0A1B2C3D-0000-4000-8000-000000000002";

	/**
	 * JUnit gives each test method a fresh directory and deletes it afterwards; the ignore-list
	 * and archive tests put their files there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a new session of the user, member of CATALOG with the given permissions */
	private static String newSession(String userName, UserPermission... permissions) throws Exception {
		// The factory call returns only the id, so the Session object is then fetched by that id
		// to receive its permissions.
		String sessionId = SessionFactory.getInstance().newSession(userName, "pw", SessionFactory.SessionType.Regular);
		SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
		CatalogPermissions cp = new CatalogPermissions();
		cp.setCatalogId(CATALOG);
		cp.setEnabledPermissions(Arrays.asList(permissions));
		// updatePermissionsMap is private, so it is reached by reflection. It is handed the set a
		// permission query would produce: one CatalogPermissions entry for CATALOG. Called with no
		// permissions, as for the administrator sessions, the user is still a member of CATALOG,
		// with an empty list.
		Method update = SessionFactory.Session.class.getDeclaredMethod("updatePermissionsMap", Set.class);
		update.setAccessible(true);
		update.invoke(session, Collections.singleton(cp));
		return sessionId;
	}

	/**
	 * The test fails if the runnable returns normally, or if the DamEspException carries another
	 * code. Any other exception propagates out of the test, and so does the AssertionError from
	 * fail, since neither is a DamEspException.
	 */
	private static void assertFault(FaultCode expected, ThrowingRunnable r) throws Exception {
		try {
			r.run();
			fail("expected " + expected);
		} catch (DamEspException e) {
			assertEquals(expected, e.getFaultCode());
		}
	}

	/**
	 * Works like Runnable but may throw checked exceptions, so the lambdas can call methods that
	 * declare DamEspException.
	 */
	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void unknownOrMissingSessionIsRefusedAsInvalidCredentials() throws Exception {
		// An unknown id and a null id both fail as InvalidCredentials. A null catalog, as
		// elsewhere in this class, asks for no membership check.
		assertFault(FaultCode.InvalidCredentials, () -> ImplementationUtils.checkSessionId("no-such-session", null));
		assertFault(FaultCode.InvalidCredentials, () -> ImplementationUtils.checkSessionId(null, null));
		// a made-up skeleton key does not pass either
		assertFault(FaultCode.InvalidCredentials, () -> ImplementationUtils.checkSessionId("SKELETON-", CATALOG));
	}

	@Test
	public void expiredSessionIsRefusedAsInvalidCredentials() throws Exception {
		// The session is valid right after creation, which shows that the later refusal comes only
		// from the moved activity time.
		String sessionId = newSession("expiring", UserPermission.addAsset);
		assertNotNull(ImplementationUtils.checkSessionId(sessionId, CATALOG));

		SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
		// lastActivity is private and nothing here sets it, so reflection is used.
		Field lastActivity = SessionFactory.Session.class.getDeclaredField("lastActivity");
		lastActivity.setAccessible(true);
		// With an inactivity timeout of T ms, lastActivity is put T + 1000 ms before now, so the
		// next check finds the session idle one second past its limit.
		lastActivity.setLong(session, System.currentTimeMillis() - session.getInactivityTimeout() - 1000);

		assertFault(FaultCode.InvalidCredentials, () -> ImplementationUtils.checkSessionId(sessionId, null));
	}

	@Test
	public void catalogAccessNeedsMembershipExceptForServerAdministrator() throws Exception {
		String userSession = newSession("member", UserPermission.addAsset);
		// Membership in CATALOG lets the check pass, and the returned Session carries the user
		// name in lower case.
		assertEquals("member", ImplementationUtils.checkSessionId(userSession, CATALOG).getUsernameLowerCase());
		// The same session is refused for a catalog it does not belong to. Asking with no catalog
		// passes, and getPermissionSet then gives null for that catalog instead of throwing.
		assertFault(FaultCode.InsufficientPrivileges, () -> ImplementationUtils.checkSessionId(userSession, OTHER_CATALOG));
		assertNull(ImplementationUtils.getPermissionSet(ImplementationUtils.checkSessionId(userSession, null), OTHER_CATALOG));

		String adminSession = newSession("Administrator");
		// A user named Administrator counts as server administrator and passes the check for
		// OTHER_CATALOG without any membership. The admin-check test writes the name in lower
		// case, and both spellings count.
		assertTrue(ImplementationUtils.isServerAdministrator(ImplementationUtils.checkSessionId(adminSession, OTHER_CATALOG)));

		// An id built from SKELETON_KEY plus any suffix yields a session even for a catalog never
		// granted, yet that session is not a server administrator.
		SessionFactory.Session skeleton = ImplementationUtils.checkSessionId(ImplementationUtils.SKELETON_KEY + "site", OTHER_CATALOG);
		assertFalse(ImplementationUtils.isServerAdministrator(skeleton));
	}

	@Test
	public void missingPermissionIsRefusedAsInsufficientPrivileges() throws Exception {
		SessionFactory.Session session = ImplementationUtils.checkSessionId(newSession("reader", UserPermission.addAsset), CATALOG);

		// A permission held in CATALOG passes whether the catalog is named or given as null.
		ImplementationUtils.checkPermission(session, CATALOG, UserPermission.addAsset);
		ImplementationUtils.checkPermission(session, null, UserPermission.addAsset);
		// A permission that is not held, or a held one asked for in a catalog the user is not a
		// member of, gives InsufficientPrivileges.
		assertFault(FaultCode.InsufficientPrivileges,
				() -> ImplementationUtils.checkPermission(session, CATALOG, UserPermission.canAdministerCatalog));
		assertFault(FaultCode.InsufficientPrivileges,
				() -> ImplementationUtils.checkPermission(session, OTHER_CATALOG, UserPermission.addAsset));

		// checkAnyPermission passes when at least one listed permission is held. Here addAsset is
		// held, though canAdministerCatalog is not; the next call holds neither and fails.
		ImplementationUtils.checkAnyPermission(session, CATALOG,
				new UserPermission[] { UserPermission.canAdministerCatalog, UserPermission.addAsset });
		assertFault(FaultCode.InsufficientPrivileges, () -> ImplementationUtils.checkAnyPermission(session, CATALOG,
				new UserPermission[] { UserPermission.canAdministerCatalog, UserPermission.modifyAssetContents }));

		// the skeleton key's session holds no permissions
		SessionFactory.Session skeleton = ImplementationUtils.checkSessionId(ImplementationUtils.SKELETON_KEY + "x", CATALOG);
		assertFault(FaultCode.InsufficientPrivileges, () -> ImplementationUtils.checkPermission(skeleton, CATALOG, UserPermission.addAsset));
	}

	@Test
	public void adminChecksTellServerAndCatalogAdministrators() throws Exception {
		String catalogAdmin = newSession("catadmin", UserPermission.canAdministerCatalog);
		String editor = newSession("editor", UserPermission.modifyAssetProperties);
		String admin = newSession("administrator");

		// These two checks take the session id string rather than a Session object.
		ImplementationUtils.checkIfAdmin(admin, false);
		// canAdministerCatalog is enough for checkIfAdminOrCatalogAdmin but not for checkIfAdmin,
		// while modifyAssetProperties is enough for neither.
		ImplementationUtils.checkIfAdminOrCatalogAdmin(catalogAdmin);
		assertFault(FaultCode.InsufficientPrivileges, () -> ImplementationUtils.checkIfAdmin(catalogAdmin, false));
		assertFault(FaultCode.InsufficientPrivileges, () -> ImplementationUtils.checkIfAdminOrCatalogAdmin(editor));
		// An id with no session fails as InvalidCredentials, not as a privilege fault.
		assertFault(FaultCode.InvalidCredentials, () -> ImplementationUtils.checkIfAdmin("gone", true));
	}

	@Test
	public void ignoreListCoversFilesInUseAndChangesBeforeTheirRelease() throws Exception {
		String file = tmp.newFile("a.jpg").getAbsolutePath();
		String folder = tmp.newFolder("moving").getAbsolutePath();
		// inFolder is never created on disk. It is matched only by its path lying two levels under
		// the listed folder.
		String inFolder = folder + File.separator + "sub" + File.separator + "b.jpg";

		assertFalse(ImplementationUtils.isFileInIgnoreList(file, System.currentTimeMillis()));

		// The file is marked in use twice, once through the set and once singly, then released
		// once. The one use still counted keeps it ignored.
		ImplementationUtils.updateIgnoreListWithFiles(new HashSet<String>(Arrays.asList(file)), true);
		ImplementationUtils.updateIgnoreListForFile(file, true);
		ImplementationUtils.updateIgnoreListForFile(file, false);
		assertTrue("still in use once", ImplementationUtils.isFileInIgnoreList(file, System.currentTimeMillis()));

		// The second release records a release time. A change stamped before it (beforeRelease) is
		// still ignored, while one stamped after is not. The 5 ms sleeps keep the three timestamps
		// apart on coarse clocks.
		long beforeRelease = System.currentTimeMillis();
		Thread.sleep(5);
		ImplementationUtils.updateIgnoreListForFile(file, false);
		Thread.sleep(5);
		assertTrue(ImplementationUtils.isFileInIgnoreList(file, beforeRelease));
		assertFalse(ImplementationUtils.isFileInIgnoreList(file, System.currentTimeMillis()));

		// Folder entries follow the same rule of use and release. After release and a sleep, a
		// change stamped now falls after the release and is no longer ignored.
		ImplementationUtils.updateIgnoreListForFolder(folder, true);
		assertTrue(ImplementationUtils.isFileInIgnoreList(inFolder, System.currentTimeMillis()));
		ImplementationUtils.updateIgnoreListForFolder(folder, false);
		Thread.sleep(5);
		assertFalse(ImplementationUtils.isFileInIgnoreList(inFolder, System.currentTimeMillis()));

		// Called after every ignore-list assert of this test.
		ImplementationUtils.shutdownIgnoreListManager();
	}

	@Test
	public void archiveInfoCountsEntriesAndNamesTheFirst() throws Exception {
		// The archive holds two entries: the first in a subfolder with 3 bytes, the second empty.
		File zip = tmp.newFile("archive.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("folder/first.jpg"));
			out.write(new byte[] { 1, 2, 3 });
			out.closeEntry();
			out.putNextEntry(new ZipEntry("second.jpg"));
			out.closeEntry();
		}
		ImplementationUtils.ArchiveInfo info = ImplementationUtils.getArchiveInfo(zip);
		assertEquals(2, info.nFilesInArchive);
		// firstFilename drops the folder part of folder/first.jpg, and contentLengthOfFirstEntry
		// is the 3 bytes written.
		assertEquals("first.jpg", info.firstFilename);
		assertEquals(3, info.contentLengthOfFirstEntry);

		// A missing file gives FileNotFound. An existing but empty file, never written as a zip,
		// gives UnexpectedError.
		assertFault(FaultCode.FileNotFound, () -> ImplementationUtils.getArchiveInfo(new File(tmp.getRoot(), "missing.zip")));
		File notZip = tmp.newFile("broken.zip");
		assertFault(FaultCode.UnexpectedError, () -> ImplementationUtils.getArchiveInfo(notZip));
	}
}

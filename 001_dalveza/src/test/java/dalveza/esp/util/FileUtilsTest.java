package dalveza.esp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;

import org.junit.Test;

public class FileUtilsTest {

	@Test
	public void formatsFileSizes() {
		assertEquals("0 bytes", FileUtils.formatFilesize("0"));
		assertEquals("1023 bytes", FileUtils.formatFilesize("1023"));
		assertEquals("1.5 KB", FileUtils.formatFilesize("1536"));
		assertEquals("20 MB", FileUtils.formatFilesize("20971520"));
		assertEquals("3.2 GB", FileUtils.formatFilesize(" 3435973837 "));
		assertEquals("n/a", FileUtils.formatFilesize("n/a"));
	}

	@Test
	public void checksFileNames() {
		assertTrue(FileUtils.isValidFilename("Photo 01 (copy).jpg"));
		assertTrue(FileUtils.isValidFilename("日本語.tif"));
		for (String bad : new String[] { null, "", ".", "..", "a/b.jpg", "bell\u0007.jpg", "x".repeat(256) }) {
			assertFalse(String.valueOf(bad), FileUtils.isValidFilename(bad));
		}
		assertEquals(!OSUtils.isWin(), FileUtils.isValidFilename("what?.jpg"));
		assertEquals(!OSUtils.isWin(), FileUtils.isValidFilename("con.txt"));
	}

	@Test
	public void collatorMergesOnlyUnicodeNormalizationVariants() {
		TreeMap<String, Integer> names = new TreeMap<>(FileUtils.FILESYSTEM_COLLATOR);
		names.put("Caf\u00e9", 1);
		names.put("Cafe\u0301", 2);
		names.put("caf\u00e9", 3);
		names.put("b", 4);
		assertEquals(3, names.size());
		assertEquals(Integer.valueOf(2), names.get("Caf\u00e9"));
		assertEquals("[b, Caf\u00e9, caf\u00e9]", names.keySet().toString());
	}

	@Test
	public void deletesFolderTreeWithOrWithoutTheFolder() throws Exception {
		Path root = Files.createTempDirectory("fileutils");
		Files.createDirectories(root.resolve("a/b"));
		Files.write(root.resolve("a/b/c.txt"), new byte[] { 1 });
		Files.write(root.resolve("d.txt"), new byte[] { 2 });
		FileUtils.deleteFolderStructure(root.toFile(), false);
		assertTrue(Files.isDirectory(root));
		assertEquals(0, root.toFile().list().length);

		Files.createDirectories(root.resolve("e"));
		FileUtils.deleteFolderStructure(root.toFile());
		assertFalse(Files.exists(root));
		FileUtils.deleteFolderStructure(new File(root.toFile(), "gone"));
	}
}

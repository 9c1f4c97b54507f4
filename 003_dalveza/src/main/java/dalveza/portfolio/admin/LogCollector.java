package dalveza.portfolio.admin;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the server logs for the diagnostics: zips every file of the log directory, the one both
 * servers log to (preference {@value #LOG_DIRECTORY_KEY}, which ServerLoggingConfigurator sets; by default
 * the server home's logs folder), with its path inside that directory.
 */
public class LogCollector {

	private static final Logger log = LoggerFactory.getLogger(LogCollector.class);

	private static final String LOG_DIRECTORY_KEY = "log.dir";

	private static final String ZIP_NAME_PREFIX = "PortfolioLogs-";
	private static final String ZIP_SUFFIX = ".zip";

	private LogCollector() {
	}

	/**
	 * @return the current date and time as it goes into the names of log files, e.g. {@code 2024-03-01_14-05-09}
	 */
	public static String getDateTimeForLogFileName() {
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
	}

	/**
	 * Zips the logs.
	 *
	 * @param zipFilePath where the zip goes: a folder (it gets a dated zip file), or the zip file itself;
	 *                    null for a temporary file
	 * @return the zip file
	 */
	public static Path collect(String zipFilePath) throws IOException {
		Path logDirectory = Paths.get(new PreferencesManager().getDefaultPreference(LOG_DIRECTORY_KEY,
				Manifest.getDefaultLoggingDirectory().getPath())).toAbsolutePath();
		Path zip;
		if (null == zipFilePath) {
			zip = Files.createTempFile(ZIP_NAME_PREFIX, ZIP_SUFFIX);
		} else if (Files.isDirectory(Paths.get(zipFilePath))) {
			zip = Paths.get(zipFilePath, ZIP_NAME_PREFIX + getDateTimeForLogFileName() + ZIP_SUFFIX);
		} else {
			zip = Paths.get(zipFilePath);
		}
		zip = zip.toAbsolutePath();

		List<Path> files;
		try (Stream<Path> walk = Files.walk(logDirectory)) {
			final Path target = zip;
			files = walk.filter(Files::isRegularFile).filter(p -> !p.equals(target)).sorted().collect(Collectors.toList());
		}
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (Path file : files) {
				out.putNextEntry(new ZipEntry(logDirectory.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, out);
				out.closeEntry();
			}
		}
		log.info("Collected " + files.size() + " log files of " + logDirectory + " into " + zip);
		return zip;
	}
}

/*
 * Holds the delimiters, escape patterns and field-name sets of the tab-separated import and export
 * format.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.domain.DamConstants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImportExportDataConstants
{
	public static final String IMPORTEXPORT_FIELD_DELIMITER = "\t";
	public static final String IMPORTEXPORT_LINE_DELIMITER = "\r\n";
	public static final String IMPORTEXPORT_MULTIVALUE_DELIMITER = "|";

	/**
	 * Placeholder swapped in for escaped sequences so they survive a split or replacement, then
	 * restored afterwards.
	 */
	public static final String kKrazyKonstant = "\uFADEAWAYaway";
	/**
	 * The escape constants are regex patterns or regex replacement strings for replaceAll; used as
	 * a replacement, this one inserts a single backslash.
	 */
	public static final String kEscapedSingleBackslash = "\\\\";	// \\
	public static final String kRegExpNewline = "(\\r|\\n|\\r\\n)"; // (\r|\n|\r\n)
	public static final String kEscapedNewline = "\\\\n"; // \\n
	public static final String kEscapedDoubleBackslash = "\\\\\\\\"; // \\\\

	public static final Set<String> excludedExportFields = new HashSet<>(Arrays.asList(new String[] {
			// core fields 
			"RID",
			"CorruptFile",
			"Document Text",
			"FullyCataloged",
			"PlaceHolder",
			"Thumbnail",
			"Thumbnail Size",
			"SuggestedKeywords",
			"com.dalveza.portfolio.isPanoramic",
			"Geometry",
			"Centroid",
			"Number of Bands" }));
	
 	public static final String DESCRIPTION_DISPLAY_NAME = "Description";
		
	/**
	 * Lower-case names compared against lower-cased header names. The importer rewrites a match in
	 * this list to RID, and a match in the next list to File Description.
	 */
	public static final List<String> ALTERNATE_ID_FIELD_NAMES = Arrays.asList(new String[] {"rid", "item id", "itemid", DamConstants.Strings.ASSET_ID.forLocale("en_US").toLowerCase()});
	public static final List<String> ALTERNATE_DESCRIPTION_NAMES = Arrays.asList(new String[] {"file description", "description"});
}

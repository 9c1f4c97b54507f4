/*
 * Round-trips catalog settings: each test builds a settings object, writes it to text with a
 * CatalogSettingsUtils writer, then parses that text back with the matching DtoFactory reader, or
 * walks it with Xmlwise the way DB reads ingest settings, and checks that the fields survived. The
 * exclusions test also builds the catalog template form as maps and passes it through a plist
 * write and read. The plist helpers then see the types a stored plist yields, not the ones put in.
 * Several values hold <, & and quote characters, which must come back unchanged after the XML
 * write and read.
 */
package dalveza.portfolio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FileType;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.IngestField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import xmlwise.Plist;
import xmlwise.XmlElement;
import xmlwise.Xmlwise;

/**
 * Catalog settings written by CatalogSettingsUtils read back as DtoFactory and DB read them, and the
 * catalog template (plist) forms of exclusions and file types.
 */
public class CatalogSettingsUtilsTest {

	/**
	 * Builds a FileType from a title, an enabled flag and the extensions; the varargs arrive as
	 * the array that is stored.
	 */
	private static FileType fileType(String title, boolean enabled, String... extensions) {
		FileType ft = new FileType();
		ft.setTitle(title);
		ft.setEnabled(enabled);
		ft.setExtensions(extensions);
		return ft;
	}

	@Test
	public void previewSettingsReadBack() {
		DiskPreviewInfo dpi = DiskPreviewInfo.makeDefaultDiskPreviewInfo("/previews/<cat> & \"one\"");
		dpi.setStorageType(DiskPreviewInfo.StorageType.s3);
		dpi.setMaxDimension(800);
		dpi.setLimitVideoDurationEnabled(false);

		// JPEG compression, previews-enabled and maximum video duration are never set here, so the
		// asserts of 100, true and 3 check what makeDefaultDiskPreviewInfo or the reader supplies
		// after the round trip.
		DiskPreviewInfo read = DtoFactory.diskPreviewInfoFromXml(CatalogSettingsUtils.diskPreviewXml(dpi));
		assertEquals("/previews/<cat> & \"one\"", read.getDiskPreviewPath());
		assertEquals(DiskPreviewInfo.StorageType.s3, read.getStorageType());
		assertEquals(800, read.getMaxDimension());
		assertEquals(100, read.getJpegCompression());
		assertTrue(read.isDiskPreviewsEnabled());
		assertFalse(read.isLimitVideoDurationEnabled());
		assertEquals(3, read.getMaxVideoDuration());

		// no storage type: read as disk
		dpi.setStorageType(null);
		// The same object is written again, so only the storage type differs from the first round
		// trip.
		assertEquals(DiskPreviewInfo.StorageType.disk,
				DtoFactory.diskPreviewInfoFromXml(CatalogSettingsUtils.diskPreviewXml(dpi)).getStorageType());
	}

	@Test
	public void catalogingOptionsReadBack() {
		CatalogingOptions options = new CatalogingOptions();
		options.setLocale("de");
		options.setParseKeywords(true);
		options.setExtractMetadata(false);
		options.setIndexDocumentText(true);
		options.setKeywordsFromPathStyle(7L);
		options.setThumbnailSize(112);
		options.setUseConstrainedIngest(true);

		// The booleans mix true and false and the numbers are distinct, so a field that is lost or
		// written under another field's name fails an assert.
		CatalogingOptions read = DtoFactory.catalogingOptionsFromXml(CatalogSettingsUtils.catalogingOptionsXml(5L, options));
		assertEquals("de", read.getLocale());
		assertTrue(read.getParseKeywords());
		assertFalse(read.getExtractMetadata());
		assertTrue(read.getIndexDocumentText());
		assertEquals(7L, read.getKeywordsFromPathStyle());
		assertEquals(112, read.getThumbnailSize());
		assertTrue(read.getUseConstrainedIngest());
	}

	@Test
	public void exclusionsAndFileTypesReadBack() throws Exception {
		ExclusionInfo ei = new ExclusionInfo();
		// Exclusion names come from the PathExclusionTypes constants' toString, which is the form
		// the reader returns from getName.
		ei.setPathExclusions(new Attribute[] {
				new Attribute(CatalogSettingsUtils.PathExclusionTypes.startsWith.toString(), "."),
				new Attribute(CatalogSettingsUtils.PathExclusionTypes.endsWith.toString(), "'~<tmp>'") });
		ei.setAllowAllFileTypes(false);
		ei.setFileTypes(new FileType[] { fileType("Images", true, "jpg", "png"), fileType("Video", false, "mp4") });

		// Exclusions travel as XML and file types as JSON, and the reader takes both strings to
		// rebuild one ExclusionInfo.
		ExclusionInfo read = DtoFactory.exclusionInfoFromCatalogSettingData(CatalogSettingsUtils.pathExclusionXml(ei),
				CatalogSettingsUtils.allowedFileTypesJson(ei));
		assertEquals(2, read.getPathExclusions().length);
		assertEquals("startsWith", read.getPathExclusions()[0].getName());
		assertEquals(".", read.getPathExclusions()[0].getValue());
		assertEquals("'~<tmp>'", read.getPathExclusions()[1].getValue());
		assertFalse(read.getAllowAllFileTypes());
		assertEquals("Images", read.getFileTypes()[0].getTitle());
		assertArrayEquals(new String[] { "jpg", "png" }, read.getFileTypes()[0].getExtensions());
		assertFalse(read.getFileTypes()[1].isEnabled());

		// the catalog template forms, through a stored plist
		List<Object> plistExclusions = new ArrayList<Object>();
		for (Attribute a : ei.getPathExclusions()) {
			plistExclusions.add(CatalogSettingsUtils.pathExclusionAttributeToMapForPlist(a));
		}
		List<Object> plistTypes = new ArrayList<Object>();
		// The file type map uses FileTypeJson names as keys and a List for the extensions, the
		// shape a plist array takes; tif replaces png so the later asserts prove the values come
		// from this map and not from ei.
		Map<String, Object> images = new HashMap<String, Object>();
		images.put(CatalogSettingsUtils.FileTypeJson.title.toString(), "Images");
		images.put(CatalogSettingsUtils.FileTypeJson.enabled.toString(), Boolean.TRUE);
		images.put(CatalogSettingsUtils.FileTypeJson.extensions.toString(), Arrays.asList("jpg", "tif"));
		plistTypes.add(images);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("Excluded File Names", plistExclusions);
		properties.put("Catalog All File Types", Boolean.FALSE);
		properties.put("File Types", plistTypes);
		// Writing and reading the plist turns the maps into the types a stored template yields, so
		// the helpers below are tested against parsed data.
		Map<String, Object> stored = Plist.fromXml(Plist.toXml(properties));

		@SuppressWarnings("unchecked")
		String xml = CatalogSettingsUtils.pathExclusionSettingsXmlFromPlistData((List<Object>) stored.get("Excluded File Names"));
		// Null file type data: only the exclusion XML built from the template is read here.
		ExclusionInfo fromTemplate = DtoFactory.exclusionInfoFromCatalogSettingData(xml, null);
		assertEquals("endsWith", fromTemplate.getPathExclusions()[1].getName());
		assertEquals("'~<tmp>'", fromTemplate.getPathExclusions()[1].getValue());

		ExclusionInfo types = new ExclusionInfo();
		// Fills types from the Catalog All File Types and File Types keys of the parsed plist.
		CatalogSettingsUtils.populateFileTypesFromPlistData(stored, types);
		assertFalse(types.getAllowAllFileTypes());
		assertEquals(1, types.getFileTypes().length);
		assertTrue(types.getFileTypes()[0].isEnabled());
		assertArrayEquals(new String[] { "jpg", "tif" }, types.getFileTypes()[0].getExtensions());
	}

	@Test
	public void ingestSettingsReadBackAsDbReadsThem() throws Exception {
		// Ids are numeric strings because each field's id attribute is parsed as a long, as the
		// assert below does.
		FieldDefinition title = new FieldDefinition();
		title.setId("12");
		FieldDefinition keywords = new FieldDefinition();
		keywords.setId("34");
		IngestConfig config = new IngestConfig();
		config.setHeaderText("Please describe <the> files");
		config.setFields(Arrays.asList(new IngestField(title, true), new IngestField(keywords, false)));

		// The XML is parsed and walked as DB walks it: the header text element, then the fields
		// element and its field children with id and required attributes.
		XmlElement root = Xmlwise.createXml(CatalogSettingsUtils.ingestConfigXml(config));
		assertEquals("Please describe <the> files", DtoFactory.getElementValue(root, CatalogSettingsUtils.IngestSettingsXml.headerText));
		List<XmlElement> fields = root.getUnique(CatalogSettingsUtils.IngestSettingsXml.fields.toString())
				.get(CatalogSettingsUtils.IngestSettingsXml.field.toString());
		assertEquals(2, fields.size());
		assertEquals(12L, Long.parseLong(fields.get(0).getAttribute(CatalogSettingsUtils.IngestSettingsXml.id.toString())));
		assertTrue(Boolean.valueOf(fields.get(0).getAttribute(CatalogSettingsUtils.IngestSettingsXml.required.toString())));
		assertFalse(Boolean.valueOf(fields.get(1).getAttribute(CatalogSettingsUtils.IngestSettingsXml.required.toString())));

		// no fields: the fields element is still there, as DB requires
		XmlElement empty = Xmlwise.createXml(CatalogSettingsUtils.ingestConfigXml(new IngestConfig()));
		// An XmlElement is a list of its children, so isEmpty means the fields element was found
		// and has no field children.
		assertTrue(empty.getUnique(CatalogSettingsUtils.IngestSettingsXml.fields.toString()).isEmpty());
	}
}

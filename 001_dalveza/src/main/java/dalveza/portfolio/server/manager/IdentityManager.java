/*
 * Merges the factory copy of MetadataItems.plist into the data-directory copy by "Metadata Label",
 * rewrites the data-directory file pretty-printed, and then stores one MetadataDefinition per
 * merged item. Each definition is matched to an existing database row by tag and updated, or else
 * inserted with per-language display names read from a bundled metadata-translation.xml. The
 * database work runs inside a DB.Transaction subclass. Search-server initialization follows, and
 * the DB handle is cleared even if either step throws. A second entry point refreshes the catalog
 * settings folder from factory settings.
 */
package dalveza.portfolio.server.manager;

import com.google.common.io.Files;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataType;
import dalveza.portfolio.server.dto.MultiValueType;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xmlwise.Plist;

public class IdentityManager
{
	private static final Logger log = LoggerFactory.getLogger(IdentityManager.class);

	/**
	 * Top-level plist key holding the array of item dictionaries in both the factory and
	 * data-directory files.
	 */
	private static final String kMetadataItemsArrayKey = "Metadata Mappings";
	/**
	 * Items are matched across plist copies by this value, and it also becomes the definition's
	 * tag used to match database rows.
	 */
	private static final String kMetadataLabelKey = "Metadata Label";

	/**
	 * Binds initializeGlobalDataInternal to the DB instance given to the superclass, so it runs
	 * through the Transaction's execute.
	 */
	private static class InitializeGlobalDataTransaction extends DB.Transaction<Void>
	{
		public InitializeGlobalDataTransaction()
		{
			super(new DB());
		}

		@Override
		public Void runDatabaseCommands() throws Exception
		{
			initializeGlobalDataInternal(db);
			return null;
		}
	}

	/**
	 * This function will initialize all the metadata definitions (fields) that
	 * are available in the system, mostly corresponding with the metadata
	 * that can be mapped to XMP.
	 */
	public static void initializeGlobalData() throws Exception
	{
		try
		{
			new InitializeGlobalDataTransaction().execute();
			// Reached only if the transaction returned without throwing.
			ElasticSearchServer.initialize();
		}
		finally
		{
			// Runs on success and on failure alike, so a handle left by the transaction or the
			// search initialization is not kept.
			DB.clearHandle();
		}
	}

	/**
	 * Reparses the serialized plist with JDOM and writes it back indented; validation and DTD
	 * loading are switched off so the plist DOCTYPE is not fetched during the parse.
	 */
	private static String prettyFormat(String input) throws Exception
	{
		// non-validating parse that does not load any external DTD
		SAXBuilder builder = new SAXBuilder(false);
		builder.setFeature("http://xml.org/sax/features/validation", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = builder.build(new CharArrayReader(input.toCharArray()));
		CharArrayWriter caw = new CharArrayWriter();
		(new XMLOutputter(Format.getPrettyFormat())).output(doc, caw);
		return caw.toString();
	}

	/**
	 * Example: config list [A, B] with factory items [B', C] becomes [A, B', C]. B is replaced in
	 * place, and C is appended because it was never removed from the map. Appended items follow
	 * HashMap order, not factory order. An item without a label throws NullPointerException.
	 */
	private static void mergeFactoryMetadataItems(Map<String, Object> metadataItems) throws Exception
	{
		// this map will be used to update metadataItems, so key is 'Metadata label' value is entire item
		Map<String, Object> factoryMetadataItemsByLabel = new HashMap<>();
		String factoryMetadataItemsPath = Manifest.getFactorySettingsDirectory() + File.separator + "catalog-settings" + File.separator + "English" + File.separator + "default" + File.separator + "MetadataItems.plist";
		Map<String, Object> factoryMetadataItems = Plist.load(factoryMetadataItemsPath);
		List<Map<String, Object>> factoryItemList = (List<Map<String, Object>>)factoryMetadataItems.get(kMetadataItemsArrayKey);
		for (Map<String, Object> item : factoryItemList)
		{
			String label = item.get(kMetadataLabelKey).toString();
			// If two factory items share a label, the later one wins.
			factoryMetadataItemsByLabel.put(label, item);
		}
		List<Object> metadataItemList = (List<Object>)metadataItems.get(kMetadataItemsArrayKey);

		// Iterate through metadata items from the config directory.
		// If there exists an item with the same metadata label in factory metadata items,
		// update config metadata item with factory metadata item.
		for (int i = 0; i < metadataItemList.size(); i++)
		{
			Map<String, Object> item = (Map<String, Object>)metadataItemList.get(i);
			String label = item.get(kMetadataLabelKey).toString();
			// Removing rather than getting means a label repeated in the config list is replaced
			// only at its first position, and replaced items are not appended again below.
			Object factoryItem = factoryMetadataItemsByLabel.remove(label);

			if (factoryItem != null)
			{
				metadataItemList.set(i, factoryItem);
			}
		}
		// now add factory metadata items that aren't what we put in above to the array
		metadataItemList.addAll(factoryMetadataItemsByLabel.values());
	}
	@SuppressWarnings("unchecked")
	private static void initializeGlobalDataInternal(DB db) throws Exception
	{
		String settingsDir = Manifest.getDataDirectory() + File.separator + "catalog-settings" + File.separator + "English";
		String defaultDir = settingsDir + File.separator + "default";
		String metadataItemsPath = defaultDir + File.separator + "MetadataItems.plist";
		Map<String, Object> metadataItems = Plist.load(metadataItemsPath);
		// The merge modifies metadataItems in place before it is written, so the data-directory
		// file is overwritten with the merged list.
		mergeFactoryMetadataItems(metadataItems);
		Files.write(prettyFormat(Plist.toXml(metadataItems)), new File(metadataItemsPath), Charset.forName("UTF-8"));

		//
		// read in the metadata translations
		//

		Map<String, Map<String, String>> metadataDefinitionNames = new HashMap<String, Map<String, String>>();

		// The resource name is resolved relative to this class's package, and the stream is closed
		// by try-with-resources.
		try (InputStream in = IdentityManager.class.getResourceAsStream("metadata-translation.xml"))
		{
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			org.w3c.dom.Document doc = docBuilder.parse(in);
			NodeList list = doc.getElementsByTagName("item");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element el = (Element)list.item(i);
				// Maps each item key to a lang-to-value map; a repeated lang within one item keeps
				// its last value, and a repeated key replaces the whole map.
				String tag = el.getAttribute("key");
				Map<String, String> translations = new HashMap<String, String>();
				metadataDefinitionNames.put(tag, translations);
				NodeList translationsXml = el.getElementsByTagName("tran");
				for (int j = 0; j < translationsXml.getLength(); j++)
				{
					Element trans = (Element)translationsXml.item(j);
					String lang = trans.getAttribute("lang");
					String value = trans.getAttribute("value");
					translations.put(lang, value);
				}
			}
		}

		// Existing definitions are indexed by tag so that each plist label below can pick update
		// or insert.
		List<MetadataDefinition> originalDefs = db.getMetadataDefinitions();
		Map<String, MetadataDefinition> labelToDef = new HashMap<String, MetadataDefinition>();
		for (MetadataDefinition md : originalDefs)
		{
			labelToDef.put(md.getTag(), md);
		}

		List<Map<String, Object>> itemList = (List<Map<String, Object>>)metadataItems.get(kMetadataItemsArrayKey);
		for (Map<String, Object> item : itemList)
		{
			// Both keys are required: a missing one throws NullPointerException and aborts the
			// whole transaction.
			String label = item.get("Metadata Label").toString();
			String displayName = item.get("Metadata Name").toString();

			log.debug("adding metadata item: " + displayName + ", " + label);

			// all fields have defaults if the fields don't exist
			Object tmp = item.get("Data Type");
			String dataType = null;
			if (tmp != null)
			{
				dataType = tmp.toString();
			}
			if (dataType == null)
			{
				dataType = DataType.String.toString();
			}

			String metadataType = null;
			tmp = item.get("Metadata Type");
			if (tmp != null)
			{
				metadataType = tmp.toString();
			}
			if (metadataType == null)
			{
				metadataType = MetadataType.XMP.toString();
			}

			String multiValueType = null;
			tmp = item.get("MultiValue Type");
			if (tmp != null)
			{
				multiValueType = tmp.toString();
			}
			if (multiValueType == null)
			{
				multiValueType = MultiValueType.NotMultiValued.toString();
			}

			// prefix the display name with the metadata category
			String metadataCategory = "";
			tmp = item.get("Metadata Category");
			if (tmp != null)
			{
				metadataCategory = tmp.toString();
			}
			// With category "Camera" and name "Model" the result is "Camera - Model"; with no
			// category it is " - Model".
			displayName = metadataCategory + " - " + displayName;

			boolean doUpdate = false;
			MetadataDefinition m;
			m = labelToDef.get(label);
			if (m != null)
			{
				doUpdate = true;
			}
			else
			{
				m = new MetadataDefinition();
			}

			m.setDisplayName(displayName);
			m.setTag(label);
			// valueOf throws IllegalArgumentException when the plist string is not exactly an enum
			// constant name.
			m.setMetadataType(MetadataType.valueOf(metadataType));
			m.setDataType(DataType.valueOf(dataType));
			m.setMultiValueType(MultiValueType.valueOf(multiValueType));
			m.setIsEditable(false); // everything is read only

			if (doUpdate)
			{
				db.updateMetadataDefinition(m);
			}
			else
			{
				// Translated display names are attached only on the insert path; the update path
				// above does not set them.
				Map<String, String> translationsMap = metadataDefinitionNames.get(m.getTag());

				if (translationsMap != null)
				{
					List<Attribute> attributes = new ArrayList<Attribute>();
					for (Map.Entry<String, String> entry : translationsMap.entrySet())
					{
						attributes.add(new Attribute(entry.getKey(), entry.getValue()));
					}
					m.setDisplayNames(attributes.toArray(new Attribute[attributes.size()]));
				}

				db.insertMetadataDefinition(m);
			}
		}
	}

   public static void initializeCatalogSettingsConfiguration() throws Exception
   {
      File catalogSettings = new File(ImplementationUtils.getCatalogSettingsFolder());
      // Passes the folder name and the resolved catalog settings location to ManagerUtils for the
      // factory-settings refresh.
      ManagerUtils.updateStaticConfigurationFilesFromFactorySettings("catalog-settings", catalogSettings);
   }
}

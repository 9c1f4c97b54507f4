/*
 * Builds the list of catalog types offered for a locale by scanning folders under the catalog
 * settings folder. invoke gathers them in this order: one type per subfolder of the locale's
 * catalog-types folder, then the locale's default folder as a type of its own, then one type per
 * custom template folder whose name is a valid UUID. getCatalogType accepts a folder only when
 * isValidCatalogTypeDir finds the three plist files in it or in the default folder. It then reads
 * the name and description from CatalogProperties.plist with the SAX handler MyHandler. Folders
 * that fail these checks or fail to parse are logged and left out.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.esp.util.UUID;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogType;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ListCatalogTypes
  implements Invocable<List<CatalogType>> {
    private static final Logger log = LoggerFactory.getLogger(ListCatalogTypes.class);
    private String sessionId;
    private String locale;
    private static final String CATALOG_TYPES_DIR_NAME = "catalog-types";
    private static final String DEFAULT_DIR_NAME = "default";
    private static final String CATALOG_PROPERTIES_PLIST_FILE_NAME = "CatalogProperties.plist";
    public static final String CUSTOM_FIELDS_PLIST_FILE_NAME = "CustomFields.plist";
    private static final String MAPPINGS_PLIST_FILE_NAME = "Mappings.plist";

    public ListCatalogTypes(String sessionId, String locale) {
        this.sessionId = sessionId;
        this.locale = locale;
    }

    @Override
    public List<CatalogType> invoke()
      throws DamEspException {

        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        List<CatalogType> result = new ArrayList<CatalogType>();

        // Paths take the form settings folder, then locale full name, then the subfolder; a locale
        // that valueFromLocale does not recognise resolves to the default locale's folder.
        File typesDir = new File(ImplementationUtils.getCatalogSettingsFolder() + File.separator + localeToCatalogTypeFolder(locale) + File.separator + CATALOG_TYPES_DIR_NAME);
        // Default resources are the fall-back for files a catalog type lacks
        File defaultTypesDir = new File(ImplementationUtils.getCatalogSettingsFolder() + File.separator + localeToCatalogTypeFolder(locale) + File.separator + DEFAULT_DIR_NAME);
        // Types from this folder take their name from the subfolder name rather than the plist,
        // and borrow missing plist files from the default folder. Their order follows File.list,
        // which does not guarantee any order.
        for (String dir : typesDir.list()) {
            CatalogType type = getCatalogType(new File(typesDir, dir), defaultTypesDir, false);
            if (null != type)
              result.add(type);
        }
        File simpleTypeDir = new File(ImplementationUtils.getCatalogSettingsFolder() + File.separator + localeToCatalogTypeFolder(locale) + File.separator + DEFAULT_DIR_NAME);
        // The default folder is also offered as a type. With no fallback folder it must hold all
        // three files itself, and its name is read from the plist.
        CatalogType type = getCatalogType(simpleTypeDir, null, true);
        if(type != null) result.add(type);
        // Custom templates always come from the custom locale's folder, whatever locale the caller
        // asked for.
        File customTypesDir = new File(ImplementationUtils.getCatalogSettingsFolder() + File.separator + localeToCatalogTypeFolder(CatalogDetail.Locale.custom.locale())  + File.separator + CATALOG_TYPES_DIR_NAME);
        String[] customTypeDirs = customTypesDir.list();
        // If the custom folder is missing, list returns null and the result simply has no custom
        // types.
        if(customTypeDirs != null) {
            for(String dir : customTypeDirs) {
                File temp = new File(customTypesDir, dir);
                if(temp.isDirectory()) {
                    // The folder name becomes the type's custom template GUID, so a folder whose
                    // name is not a valid UUID is logged and skipped.
                    if(UUID.isValidUUID(dir)) {
                        CatalogType customType = getCatalogType(new File(customTypesDir, dir), null, true);
                        if(customType != null) {
                            customType.setCustomTemplateGuid(dir);
                            result.add(customType);
                        }
                    } else {
                        log.info("Custom catalog template directory name '" + dir + "' is not a valid GUID and has been skipped.");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps a locale name to its folder name; a name that valueFromLocale does not recognise
     * returns the default locale's full name instead.
     */
    private String localeToCatalogTypeFolder(String localeName) {
        CatalogDetail.Locale locale = CatalogDetail.Locale.valueFromLocale(localeName);
        return null == locale ? CatalogDetail.Locale.getDefaultLocale().fullName() : locale.fullName();
    }

    private CatalogType getCatalogType(File typeDir, File defaultTypeDir, boolean readNameFromPlist) {
        CatalogType result = null;
        // Returns null when a required file is missing or CatalogProperties.plist cannot be
        // parsed; invoke skips null results.
        if (isValidCatalogTypeDir(typeDir, defaultTypeDir)) {
            File catProps = new File(typeDir, CATALOG_PROPERTIES_PLIST_FILE_NAME);
            // A type folder without its own CatalogProperties.plist takes its name and description
            // from the default folder's copy.
            if (!catProps.exists()) {
                if (null == defaultTypeDir) log.error("Unable to parse " + CATALOG_PROPERTIES_PLIST_FILE_NAME + ", and no default dir provided.");
                catProps = new File(defaultTypeDir, CATALOG_PROPERTIES_PLIST_FILE_NAME);
                if (!catProps.exists()) {
                    log.error("Neither primary nor default " + CATALOG_PROPERTIES_PLIST_FILE_NAME + " exist.");
                    catProps = null;
                }
            }
            if (null != catProps) {
                try {
                    MyHandler handler = new MyHandler();

                    try {
                        // Parsing normally ends early through the handler's "all done" exception
                        // once both values are found. Any other SAX error is rethrown here and
                        // then logged by the outer catch.
                        ManagerUtils.getSAXParser().parse(catProps, handler);
                    } catch (SAXException e) {
                        // The handler stops parsing with "all done" once it has name and description
                        if (!"all done".equals(e.getMessage()))
                            throw e;
                    }

                    result = new CatalogType();
                    // If the plist has no Name or Description string, the matching field of the
                    // type is set to null.
                    result.setName(readNameFromPlist ? handler.name : typeDir.getName());
                    result.setDescription(handler.description);
                } catch (Exception e) {
                    log.error("Unable to parse " + CATALOG_PROPERTIES_PLIST_FILE_NAME, e);
                }
            }
        }
        return result;
    }

    /**
     * Each of the three plist files must be present in the type folder or in the default folder,
     * with names compared ignoring case. For example, a folder holding only Mappings.plist is
     * valid if the default folder holds the other two.
     */
    private boolean isValidCatalogTypeDir(File typeDir, File defaultTypeDir) {
        String[] files = typeDir.list();
        String[] defaultFiles = null;
        if(null != defaultTypeDir)
          defaultFiles = defaultTypeDir.list();

        //"CatalogProperties.plist"
        return (containsStringIgnoreCase(files,CATALOG_PROPERTIES_PLIST_FILE_NAME) || containsStringIgnoreCase(defaultFiles,CATALOG_PROPERTIES_PLIST_FILE_NAME)) &&
        //"CustomFields.plist"
        (containsStringIgnoreCase(files, CUSTOM_FIELDS_PLIST_FILE_NAME) || containsStringIgnoreCase(defaultFiles, CUSTOM_FIELDS_PLIST_FILE_NAME)) &&
        //"Mappings.plist"
        (containsStringIgnoreCase(files, MAPPINGS_PLIST_FILE_NAME) || containsStringIgnoreCase(defaultFiles, MAPPINGS_PLIST_FILE_NAME));
    }

    /**
     * Returns false for a null array or target, so a folder that list could not read counts as
     * holding no files.
     */
    private boolean containsStringIgnoreCase(String[] values, String target) {
        if(null != values && null != target) {
            for(String entry : values) {
                // simple case-insensitive means for string compare
                if(target.equalsIgnoreCase(entry))
                    return true;
            }
        }
        return false;
    }

    /**
     * Keeps a stack of open element names and reads only the key and string elements sitting
     * directly in the root dict, three levels deep as plist, dict, key. Values inside nested dicts
     * are ignored.
     */
    static class MyHandler extends DefaultHandler {
        public String name = null;
        public String description = null;
        /**
         * Holds the text of the last key seen; it decides which field the next string at the same
         * depth fills.
         */
        String keyName = null;

        boolean inRootDict() {
            return elementStack.size() == 2 && "dict".equals(elementStack.get(elementStack.size() - 1));
        }

        ArrayList<String> elementStack = new ArrayList<String>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            elementStack.add(qName);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // The size check keeps an unbalanced end tag from removing an element from an empty
            // stack.
            if (elementStack.size() > 0)
                elementStack.remove(elementStack.size() - 1);
        }

        @Override
        public void characters(char[] ch, int start, int length)
          throws SAXException {
            // For example, <plist><dict><key>Name</key><string>Photos</string> sets keyName to
            // Name while the stack is plist, dict, key. It then sets name to Photos while the
            // stack is plist, dict, string.
            if (elementStack.size() == 3 &&
              "key".equals(elementStack.get(elementStack.size() - 1))) {
                keyName = new String(ch, start, length);
            } else if (elementStack.size() == 3 &&
              "string".equals(elementStack.get(elementStack.size() - 1))) {
                String value = new String(ch, start, length);
                if ("Name".equals(keyName))
                    name = value;
                else if ("Description".equals(keyName))
                    description = value;
                // Once both values are known, throwing the sentinel stops the parser from reading
                // the rest of the file; getCatalogType recognises it by its message.
                if (name != null && description != null)
                    throw new SAXException("all done");
            }
        }
    }
}

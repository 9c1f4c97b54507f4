package dalveza.portfolio.server.manager;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.esp.util.PasswordUtils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.directoryservices.DirectoryServiceConnection;
import dalveza.portfolio.server.directoryservices.DirectoryServiceLDAPQueries;
import dalveza.portfolio.server.directoryservices.TransientSyncData;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.Collation;
import dalveza.portfolio.server.dto.DirectoryServiceDescription;
import dalveza.portfolio.server.dto.DirectoryServiceQueryResultItem;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.implementation.identity.DirectoryServiceUtils;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToFieldValuesChange;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioFault;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helpers shared by the server's managers and commands: file names, sign-in and the licence's
 * demo check, the directory service, catalog permissions and collations, field name translations,
 * factory settings.
 */
public class ManagerUtils
{
	private static final Logger log = LoggerFactory.getLogger(ManagerUtils.class);

	/** the languages field names are translated into */
	private static final String[] LANGUAGES = { "en", "de", "fr", "ja" };

	private static final String FIELD_TRANSLATIONS_RESOURCE = "field-translations.xml";

	/**
	 * Display names of the system fields: language ("en", "de", "fr", "ja") to internal field name
	 * to display name. Filled by readSystemFieldTranslations.
	 */
	public static final Map<String, Map<String, String>> systemFieldTranslationsInternalToLoc = new HashMap<String, Map<String, String>>();

	/**
	 * Display names of the other (custom) fields: English field name to language to display name.
	 * Filled by readSystemFieldTranslations.
	 */
	public static final Map<String, Map<String, String>> nonSystemFieldTranslations = new HashMap<String, Map<String, String>>();

	private static boolean translationsRead = false;

	private ManagerUtils()
	{
	}

	// ------------------------------------------------------------------
	// file names

	/**
	 * @return the extension (without the dot) of the last name of a file name or path, or "" if it
	 *         has none
	 */
	public static String getExtension(String filename)
	{
		if (null == filename)
		{
			return "";
		}
		String name = filename.substring(lastSeparator(filename) + 1);
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(dot + 1) : "";
	}

	/**
	 * @return the file name without its extension and the dot before it
	 */
	public static String getBaseFilename(String filename)
	{
		if (null == filename)
		{
			return "";
		}
		int dot = filename.lastIndexOf('.');
		return (dot > lastSeparator(filename) + 1) ? filename.substring(0, dot) : filename;
	}

	private static int lastSeparator(String path)
	{
		return Math.max(path.lastIndexOf(':'), Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')));
	}

	// ------------------------------------------------------------------
	// sign-in and licence

	/**
	 * Refuses to go on when the licence manager says the demo has run out: the demo time of the
	 * main seat type has ended, or the main product licence is an expired demo.
	 *
	 * @throws DamEspException NotSerialized with the message eExpiredDemoLicense, or when the
	 *         licences cannot be read
	 */
	public static void doCheckDemoMode() throws DamEspException
	{
		doCheckDemoMode(LicenseManagerImpl.getInstance());
	}

	static void doCheckDemoMode(LicenseManagerIF licenseManager) throws DamEspException
	{
		try
		{
			boolean expired = licenseManager.hasTimeBombed(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT);
			for (License license : licenseManager.getExpiredLicenses())
			{
				if (licenseManager.isMainProduct(license.getProductId()))
				{
					expired = true;
				}
			}
			if (expired)
			{
				throw new DamEspException(FaultCode.NotSerialized, PortfolioFault.FaultType.eExpiredDemoLicense.token());
			}
		}
		catch (SerialNumberException e)
		{
			throw DamEspException.damEspExceptionForEspException(e);
		}
	}

	/**
	 * Checks a user's credentials and opens a session for the user. A directory-service user is
	 * checked by a bind to the directory service, which needs the plain text password; any other
	 * user by the stored password hash. A session type that takes a seat needs a free seat of the
	 * licence.
	 *
	 * @param isPlainTextPassword whether password is the password as typed (else its hash)
	 * @return the id of the new session
	 * @throws InvalidCredentialsException if the credentials are not valid
	 * @throws LicenseCountExceededException if the session needs a seat and none is free
	 */
	public static String authenticateUser(String userName, String password, boolean isPlainTextPassword,
			SessionFactory.SessionType sessionType) throws EspException
	{
		DB db = new DB();
		User user = db.getUserForName(userName);
		if (null == user)
		{
			throw new InvalidCredentialsException("invalid credentials.");
		}

		String credential = isPlainTextPassword ? PasswordUtils.hash(password) : password;
		if (Boolean.TRUE.equals(user.isFromLDAP()))
		{
			if (!isPlainTextPassword)
			{
				throw new InvalidCredentialsException("invalid credentials.");
			}
			DirectoryServiceDescription service = null;
			if (null != user.getIdentSvcUuid())
			{
				service = db.getDirectoryServiceForUuid(user.getIdentSvcUuid());
			}
			if (null == service)
			{
				service = db.getDirectoryService();
			}
			if (null == service)
			{
				throw new InvalidCredentialsException("no directory service for user " + userName);
			}
			User bindUser = new User(user);
			bindUser.setPassword(password);
			DirectoryServiceUtils.authenticateLDAPBindCredentials(service, bindUser);
		}
		else if (!db.checkLogin(userName, credential))
		{
			throw new InvalidCredentialsException("invalid credentials.");
		}

		SessionFactory sessions = SessionFactory.getInstance();
		synchronized (sessions)
		{
			if (SessionFactory.SessionType.isSeatedType(sessionType))
			{
				int seats = LicenseManagerImpl.getInstance().getNumSeats(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT);
				if (sessions.getSeatCount() >= seats)
				{
					throw new LicenseCountExceededException();
				}
			}
			return sessions.newSession(userName, credential, sessionType);
		}
	}

	/**
	 * @return the catalogs the user is a member of, each with the permissions the user has there;
	 *         none for an unknown user
	 */
	public static Set<CatalogPermissions> getCatalogPermissionsForUser(String userName) throws DamEspException
	{
		DB db = new DB();
		User user = db.getUserForName(userName);
		if (null == user)
		{
			return new HashSet<CatalogPermissions>();
		}
		return new HashSet<CatalogPermissions>(db.getUserCatalogPermissions(user.getUuid()));
	}

	// ------------------------------------------------------------------
	// directory service

	/**
	 * @return the configured directory service, or null if there is none
	 */
	public static DirectoryServiceDescription getDirectoryService() throws DamEspException
	{
		return new DB().getDirectoryService();
	}

	/**
	 * Fills in a directory-service user from the directory: its distinguished name, the directory
	 * service, and the full name and e-mail address the directory holds.
	 *
	 * @param connection a connected connection to the directory service
	 * @throws DamEspException ItemNotFound if the directory has no such account
	 */
	public static void updateUserForDirectoryService(DirectoryServiceConnection connection, User user) throws EspException
	{
		DirectoryServiceQueryResultItem item = DirectoryServiceLDAPQueries.queryForLdapUserByAccountName(user.getName(), connection);
		if (null == item)
		{
			throw new DamEspException(FaultCode.ItemNotFound, "The directory service has no user " + user.getName());
		}
		Map<String, String> attributes = item.getAttributesAsMap();

		user.setLdapSourceDN(item.getDn());
		user.setIdentSvcUuid(connection.getDesc().getUuid());
		user.setFromLDAP(true);

		String fullName = TransientSyncData.fullNameFromLdapAttributes(attributes);
		if (null != fullName)
		{
			user.setLongName(fullName);
		}
		String email = TransientSyncData.emailAddressFromLdapAttributes(attributes, user.getName());
		if (null != email)
		{
			user.setEmail(email);
		}
	}

	// ------------------------------------------------------------------
	// catalogs and jobs

	/**
	 * @return the values sorted by the collation of the catalog (English for an unknown catalog)
	 */
	public static List<String> sortListWithCatalogCollation(List<String> values, String catalogName) throws DamEspException
	{
		String collation = null;
		try
		{
			Cache.CatalogInfo info = Cache.getCachedCatalogInfoByName(catalogName);
			if (null != info)
			{
				collation = new DB().getCollationForCatalog(info.internalId);
			}
		}
		catch (Exception e)
		{
			throw new DamEspException(FaultCode.UnexpectedError, "unable to read the collation of catalog " + catalogName, e);
		}
		Collator collator = Collator.getInstance(Locale.forLanguageTag(Collation.fromString(collation).name()));
		List<String> result = new ArrayList<String>(values);
		result.sort(collator);
		return result;
	}

	/**
	 * @return the field value changes of an update-asset-properties task, one for each of its
	 *         fieldValuesChange settings (a JSON object {"field", "action", "existingValues",
	 *         "newValues"}), in order
	 * @throws EspException if a setting is not such an object
	 */
	public static FieldValuesChange[] updateAssetPropertiesTaskToFieldValuesChanges(Task task) throws EspException
	{
		List<FieldValuesChange> changes = new ArrayList<FieldValuesChange>();
		JsonObjectToFieldValuesChange mapper = new JsonObjectToFieldValuesChange();
		for (Attribute setting : task.getSettings())
		{
			if (null != setting && TaskSetting.fieldValuesChange.name().equals(setting.getName()))
			{
				try
				{
					changes.add(mapper.map(new JSONObject(setting.getValue())));
				}
				catch (Exception e)
				{
					throw new EspException("invalid " + TaskSetting.fieldValuesChange.name() + " setting: " + setting.getValue(), e);
				}
			}
		}
		return changes.toArray(new FieldValuesChange[0]);
	}

	// ------------------------------------------------------------------
	// field name translations

	/**
	 * Reads the display names of fields (the resource field-translations.xml) into
	 * systemFieldTranslationsInternalToLoc and nonSystemFieldTranslations, once. Each language has
	 * a map; a field without a translation into a language shows its own name there.
	 */
	public static synchronized void readSystemFieldTranslations() throws IOException, ParserConfigurationException, SAXException
	{
		if (translationsRead)
		{
			return;
		}

		Document doc;
		try (InputStream in = ManagerUtils.class.getResourceAsStream(FIELD_TRANSLATIONS_RESOURCE))
		{
			if (null == in)
			{
				throw new IOException("Missing resource " + FIELD_TRANSLATIONS_RESOURCE);
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = factory.newDocumentBuilder().parse(in);
		}

		for (String language : LANGUAGES)
		{
			systemFieldTranslationsInternalToLoc.put(language, new HashMap<String, String>());
		}

		NodeList items = doc.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++)
		{
			Element item = (Element) items.item(i);
			String key = item.getAttribute("key");
			Map<String, String> names = new HashMap<String, String>();
			for (String language : LANGUAGES)
			{
				names.put(language, key);
			}
			NodeList trans = item.getElementsByTagName("tran");
			for (int j = 0; j < trans.getLength(); j++)
			{
				Element tran = (Element) trans.item(j);
				names.put(tran.getAttribute("lang"), tran.getAttribute("value"));
			}

			if (Boolean.parseBoolean(item.getAttribute("system")))
			{
				for (Map.Entry<String, String> name : names.entrySet())
				{
					Map<String, String> byField = systemFieldTranslationsInternalToLoc.get(name.getKey());
					if (null == byField)
					{
						byField = new HashMap<String, String>();
						systemFieldTranslationsInternalToLoc.put(name.getKey(), byField);
					}
					byField.put(key, name.getValue());
				}
			}
			else
			{
				nonSystemFieldTranslations.put(key, names);
			}
		}
		translationsRead = true;
	}

	// ------------------------------------------------------------------
	// XML and configuration files

	/**
	 * @return a non-validating SAX parser that fetches no external DTDs or entities (the catalog
	 *         settings plists name Apple's DTD)
	 */
	public static SAXParser getSAXParser() throws ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newSAXParser();
	}

	/**
	 * Brings the shipped configuration files of factory-settings/&lt;name&gt; (of the server home)
	 * into the destination folder: a file that is missing there, or older than the shipped one, is
	 * copied; other files stay as they are.
	 *
	 * @param name the folder of factory-settings, e.g. "catalog-settings"
	 */
	public static void updateStaticConfigurationFilesFromFactorySettings(String name, File destination) throws IOException
	{
		final Path source = new File(Manifest.getFactorySettingsDirectory(), name).toPath();
		final Path target = destination.toPath();
		if (!Files.isDirectory(source))
		{
			log.warn("No factory settings at " + source);
			return;
		}

		Files.walkFileTree(source, new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
			{
				Files.createDirectories(target.resolve(source.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
			{
				Path copy = target.resolve(source.relativize(file).toString());
				if (!Files.exists(copy) || Files.getLastModifiedTime(copy).compareTo(attrs.lastModifiedTime()) < 0)
				{
					log.info("Updating " + copy + " from factory settings");
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}
}

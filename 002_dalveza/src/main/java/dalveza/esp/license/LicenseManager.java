package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.StringKobbler;
import dalveza.esp.util.UUID;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.RTI.RTI_Events;
import dalveza.portfolio.util.DateUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseManager implements LicenseManagerIF
{
	private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);

	private static final int DEMO_COOKIE_COUNT = 100;
	protected static final String LICENSE_BALL_FILE_NAME = "licenses";

	public static final String FAULT_SERIAL_NUMBER_IS_NOT_PERMITTED = "Serial number is not permitted";
	
	// Demo cookie
	protected static final String DEMO_COOKIE_FILE_NAME_PREFIX = ".lappy";
	protected static final String DEMO_COOKIE_FILE_NAME_DELIMITER = ".";
	protected static final String DEMO_COOKIE_FILE_NAME_EXTENSION = "900";
	
	protected static final String DEMO_COOKIE_FILE_NAME_MAIN = DEMO_COOKIE_FILE_NAME_PREFIX + DEMO_COOKIE_FILE_NAME_DELIMITER + DEMO_COOKIE_FILE_NAME_EXTENSION;
	
	protected final String WINDOWS_DEMO_COOKIE_DIR;
	public static final String MAC_DEMO_COOKIE_DIR = "/usr/local/";
	protected static final String OTHER_OS_DEMO_COOKIE_DIR = "/usr/local/";
	protected static final int MAX_DEMO_LICENSES = 2;
	protected static final long CHECK_INTERVAL = 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */;

	protected static final String KEY_MAINTENANCE_END_DATE = "maintenanceEndDate";

	protected long lastModifiedTime = -1;
	protected Collection<License> licenses;
	protected Date maintenanceEndDate;
	protected long timeToCheckExpiration = 0;

	protected Map<SEAT_TYPE, Boolean> cachedIsDemoMode = null;
	protected Map<SEAT_TYPE, Integer> cachedNumSeats = null;
	protected Map<SEAT_TYPE, Integer> cachedDaysRemaining = null;
	
	protected File licenseBallFile;
	protected String cookieDir = null;
	
	protected LicenseManager()
	{
		PreferencesManager preferences = new PreferencesManager();
		licenseBallFile = new File( preferences.getDefaultPreference( "server.home" ) + "/data/", LICENSE_BALL_FILE_NAME );

		String winDir = System.getenv( "WinDir" );
		if ( null == winDir )
		{
			winDir = "C:/windows/system32/";
		}
		else
		{
			winDir = winDir + "\\system32\\";
			winDir = winDir.replace( '\\', '/' );
		}

		WINDOWS_DEMO_COOKIE_DIR = winDir;
		if ( new File( WINDOWS_DEMO_COOKIE_DIR ).exists() )
		{
			cookieDir = WINDOWS_DEMO_COOKIE_DIR;
		}
		else if ( new File( MAC_DEMO_COOKIE_DIR ).exists() )
		{
			cookieDir = MAC_DEMO_COOKIE_DIR;
		}
		else
		{
			cookieDir = OTHER_OS_DEMO_COOKIE_DIR;
		}
	}

	public void addSerialNumber(String sn) throws SerialNumberException
	{
		if (sn == null) throw new SerialNumberException("Serial number cannot be null");
		setSerialNumbers( new ArrayList<String>(), Arrays.asList(sn), maintenanceEndDate);
	}

	public void deleteSerialNumber(String sn) throws SerialNumberException
	{
		if (sn == null) throw new SerialNumberException("Serial number cannot be null");

		setSerialNumbers( Arrays.asList(sn), new ArrayList<String>(), maintenanceEndDate);
	}

	/**
	 * This function should be overriden in derived License Manager classes
	 * @param serialNumber
	 * @return license
	 * @throws SerialNumberException
	 */
	public License createAndValidateLicense(String serialNumber) throws SerialNumberException
	{
		// Create new license from given serial number
		License newLicense = new License(serialNumber);
		newLicense.setLiteAndProFlags(isLiteProduct(newLicense.getProductId()), isProfessionalProduct(newLicense.getProductId()));

		// Validate the version of the new license
		if (!isValidVersion(newLicense)) throw new SerialNumberException("Invalid version number: " + serialNumber);
		
		if (!isNewLicensePermitted(newLicense)) {
			throw new SerialNumberException("License not permitted by product: " + serialNumber);
		}
		
		return newLicense;
	}

	/**
	 * Removes the serial numbers in snsToDelete, adds the serial numbers in snsToAdd
	 * and sets the maintenance end date, then stores the license ball if anything changed.
	 * @param snsToDelete serial numbers to remove
	 * @param snsToAdd serial numbers to add
	 * @param inMaintenanceEndDate new maintenance end date
	 * @throws SerialNumberException if either list is null or a serial number cannot be removed or added
	 */
	public synchronized void setSerialNumbers(List<String> snsToDelete, List<String> snsToAdd, 
			Date inMaintenanceEndDate) throws SerialNumberException
	{
		if (snsToDelete == null || snsToAdd == null) throw new SerialNumberException("serial number lists cannot be empty");
		if (licenseBallFile.exists()) {
			try {
				retrieveLicenses();
			} catch (Exception e) {
				throw new SerialNumberException("unable to retrieve licenses from license ball file");
			}
		}

		boolean wereLicensesModified = false;	// set this when we modify 

		if (DateUtils.equal(maintenanceEndDate, inMaintenanceEndDate) == false)
		{
			maintenanceEndDate = inMaintenanceEndDate;
			wereLicensesModified = true;
		}

		try
		{
			// Remove any deleted serial numbers from the server
			for (String sn : snsToDelete)
			{
				// Create new license from given serial number
				License license = new License(sn);

				boolean removed = licenses.remove(license);
				if (removed == false) {
					throw new SerialNumberException("Cannot remove a serial number that was never added to the server.");
				}
				if (isMainProduct(license.getProductId()))
					RTI_Events.deleteLicenseKey( license );
				wereLicensesModified = true;
			}
			LicenseUtils.sortSerialNumbers( snsToAdd );
			for (String sn : snsToAdd)
			{
				// Add new serial numbers one by one.
				// if the serial number being added is of a higher PortfolioProduct product id then it replaces 
				//		the lower PortfolioProduct (except for demo-demo versions).  Also the old serial number is discarded
				//		with its seats.
				// else add the serial number and the seats to the existing.
				License newLicense = createAndValidateLicense(sn);
				addLicense(newLicense);
				wereLicensesModified = true;
				
				if (newLicense.isDemoMode())
				{
					try
					{
						addDemoCookie(newLicense);					
					} catch (IOException e) {
					}
				}
			}
		} finally {
			if (wereLicensesModified)
			{
				try
				{
					storeLicenses();
				} catch (IOException e) {
					throw new SerialNumberException( e );
				} finally {
					clearCachedValues();
				}
			}
		}
	}

	/**
	 * @return an unmodifiable view of the current licenses
	 */
	public synchronized Collection<License> getLicenses() throws SerialNumberException
	{
		Collection<License> retval = null;
		try {			
			retrieveLicenses();
			retval = Collections.unmodifiableCollection(licenses);
		} catch (Exception e) {
			throw new SerialNumberException( e );
		}
		
		return retval;
	}
	
	public synchronized Date getMaintenanceEndDate() throws SerialNumberException
	{
		Date retval;
		try {			
			retrieveLicenses();
			retval = maintenanceEndDate;
		} catch (Exception e) {
			throw new SerialNumberException( e );
		}
		
		return retval;
	}
	
	public synchronized Collection<License> getExpiredLicenses() throws SerialNumberException
	{
		Set<License> expiredLicenses = new HashSet<License>();
			try {
			retrieveLicenses();
			for (License l : licenses) {
				if (l.isDemoMode() && (l.getDaysRemaining() < 1)) {
					expiredLicenses.add(l);
				}
			}

		} catch (Exception e) {
			throw new SerialNumberException( e );
		}
		return expiredLicenses;
	}
	

	/**
	 * @param seatType
	 * @return the total number of seats for the given seat type and product
	 */
	public synchronized int getNumSeats(SEAT_TYPE seatType) throws SerialNumberException
	{
		try {			
			retrieveLicenses();
		} catch (Exception e) {
			throw new SerialNumberException( e );
		}
		
		// from map (license related data is cached in additional fields)
		if (null == cachedNumSeats) cachedNumSeats = new HashMap<SEAT_TYPE, Integer>();
		Integer numSeatsForSeatType = cachedNumSeats.get(seatType);
		if (null == numSeatsForSeatType)
		{
			// calculate value
			int sumNumSeatsForSeatType = 0;
			ProductId prodId = getProductIdForSeatType(seatType); // derived license managers may have a product

			for (License license : licenses) {
				if (null == prodId && isMainProduct( license.getProductId() ))
				{
					// this is the main seat type
					sumNumSeatsForSeatType += license.getNumSeats();
				}
				else if (prodId == license.getProductId())
				{
					sumNumSeatsForSeatType +=  license.getNumSeats();
				}
			}
			numSeatsForSeatType = new Integer(sumNumSeatsForSeatType);
			cachedNumSeats.put(seatType, numSeatsForSeatType);
		}
		return numSeatsForSeatType;
	}

	/**
	 * @param seatType
	 * @return ProductId property for corresponding seat type
	 */
	public ProductId getProductIdForSeatType(SEAT_TYPE seatType)
	{
		return null;
	}

	/**
	 * @param seatType
	 * @return isDemoMode property for corresponding seat type
	 */
	public synchronized boolean isDemoMode(SEAT_TYPE seatType) throws SerialNumberException
	{
		try {			
			retrieveLicenses();
		} catch (Exception e) {
			throw new SerialNumberException( e );
		}

		// check if we can get the answer from the map (license related data is cached in additional fields)
		if (null == cachedIsDemoMode) cachedIsDemoMode = new HashMap<SEAT_TYPE, Boolean>();
		Boolean isDemoModeForSeatType = cachedIsDemoMode.get(seatType);
		if (null == isDemoModeForSeatType)
		{
			// calculate value
			ProductId prodId = getProductIdForSeatType(seatType); // derived license managers may have a product
			for (License license : licenses) {
				if (null == prodId && isMainProduct( license.getProductId() ))
				{
					// this is the main seat type
					isDemoModeForSeatType = new Boolean(license.isDemoMode());
					cachedIsDemoMode.put(seatType, isDemoModeForSeatType);
					break;
				}
				else if (prodId == license.getProductId())
				{
					isDemoModeForSeatType = new Boolean(license.isDemoMode());
					cachedIsDemoMode.put(seatType, isDemoModeForSeatType);
					break;
				}
			}
		}
		if (null == isDemoModeForSeatType)
			return false; // no matching license
		return isDemoModeForSeatType.booleanValue();
	}

	/**
	 * Return main product license, or null if none is found.
	 */
	public License getMainProductLicense() throws SerialNumberException
	{
		Collection<License> licenses = getLicenses();

		for (License license : licenses) {
			if (isMainProduct( license.getProductId() ))
			{
				return license;
			}
		}

		return null;
	}


	/**
	 * @return true if the server (not directory integration module) is licensed.
	 */
	public boolean isMainProductLicensed() throws SerialNumberException
	{
		License license = getMainProductLicense();
		if (license != null)
		{
			return isValidVersion(license);
		}
		return false;
	}


	/**
	 * @param seatType
	 * @return true if the demo license for the seat type has expired.
	 */
	public synchronized boolean hasTimeBombed(SEAT_TYPE seatType) throws SerialNumberException
	{
		if (isDemoMode(seatType))
		{
			if (getDaysRemaining(seatType) < 1)
			{
				return true;
			}
		}
		return false;
	}

	
	/**
	 * @param seatType
	 * @return the number of days remaining in the demo mode license, or 0 if no license matches
	 */
	public synchronized int getDaysRemaining(SEAT_TYPE seatType) throws SerialNumberException
	{
		try {			
			retrieveLicenses();
		} catch (Exception e) {
			throw new SerialNumberException( e );
		}

		// check if we can get the answer from the map (license related data is cached in additional fields)
		if (null == cachedDaysRemaining) cachedDaysRemaining = new HashMap<SEAT_TYPE, Integer>();
		Integer daysRemainingForSeatType = cachedDaysRemaining.get(seatType);

		if (	(null == daysRemainingForSeatType) 		// this is not known
			 || (daysRemainingForSeatType > 0)		// this is not expired yet
			)
		{
			// calculate value
			ProductId prodId = getProductIdForSeatType(seatType); // derived license managers may have a product
			for (License license : licenses) {
				if (null == prodId && isMainProduct( license.getProductId() ))
				{
					// this is the main seat type
					daysRemainingForSeatType = new Integer(license.getDaysRemaining());
					cachedDaysRemaining.put(seatType, daysRemainingForSeatType);
					break;
				}
				else if (prodId == license.getProductId())
				{
					daysRemainingForSeatType = new Integer(license.getDaysRemaining());
					cachedDaysRemaining.put(seatType, daysRemainingForSeatType);
					break;
				}
			}
		}
		if (null == daysRemainingForSeatType)
			return 0; // no matching license
		return daysRemainingForSeatType;
	}

	/**
	 * This function should be overriden in derived License Manager classes
	 * @return true if given product is main
	 */
	public boolean isMainProduct(ProductId prodId)
	{
		return true;
	}
	
	/**
	 * This function should be overriden in derived License Manager classes
	 * @return true if given product is professional
	 */
	public boolean isProfessionalProduct(ProductId prodId)
	{
		return false;
	}
	
	/**
	 * This function should be overriden in derived License Manager classes
	 * @return true if given product is lite
	 */
	public boolean isLiteProduct(ProductId prodId)
	{
		return false;
	}

	/**
	 * This function should be overriden in derived License Manager classes
	 * Check the valid version number of the given license
	 * @return true if valid
	 */
	public boolean isValidVersion(License license)
	{
		return true;
	}

	
	/**
	 * Use a general SerialNumberException in which the message may be from a resource bundle.
	 */
	public synchronized boolean isNewLicensePermitted(License newLicense) throws SerialNumberException
	{
	    boolean permitted = false;
	    try
		{			
			retrieveLicenses();
			if( newLicense.isDemoMode() ) {
			    if (licenses.contains(newLicense)) {
                                throw new SerialNumberException( "Identical demo license already exists" );
                            }
			    if (!okToAddDemoLicense(newLicense)) {
                                throw new SerialNumberException( "Cannot add additional demo license" );
			    }
			    for (License existingLicense : licenses) {
				// a demo may not replace a non-demo license of the same product
				if( existingLicense.getProductId() == newLicense.getProductId() && ! existingLicense.isDemoMode() ) {
				    throw new SerialNumberException( "Cannot downgrade the existing serial number" );
				}
			    }
			}
			permitted = true;
		}
		catch( FileNotFoundException fnf ) { //first time around there is no ball file
			permitted = true;
		}
		catch( Exception ex )
		{
			throw new SerialNumberException(FAULT_SERIAL_NUMBER_IS_NOT_PERMITTED, ex);
		}

	    return permitted;
	}

	public boolean isDirectoryIntegrationModuleLicensed() throws SerialNumberException 
	{
		return !isLicensed(ProductId.PortfolioStudio);
	}

	/**
	 * Determines if a given product is licensed or not
	 * @param productId
	 * @return true if licensed. Otherwise false
	 * @throws SerialNumberException unable to retrieve licenses
	 */
	public boolean isLicensed(ProductId productId) throws SerialNumberException {
		boolean isLicensed = false;
		Collection<License> licenses = getLicenses();

		for (License license : licenses) {
			if (license.getProductId() == productId) {
				if (!license.isDemoMode()|| license.getDaysRemaining() >= 1 ) { //check if demo expired 
					isLicensed = true;
					break;
				}
			}
		}
		return isLicensed;
	}
	
	
	public void setLicenseBallFile( File ballFile )
	{
		licenseBallFile = ballFile;
	}

	public void setDemoCookieDirectory( String dir )
	{
		cookieDir = dir;
	}

	/**
	 * Deletes all files in the cookieDir directory with the demo cookie prefix.
	 * 
	 */
	public void deleteDemoCookieFiles( )
	{
		File demoCookieDir = new File( cookieDir );
		
		File[] demoCookieFiles = demoCookieDir.listFiles( new DemoCookieFilenameFilter() );
		if( demoCookieFiles == null )
		{
			return;
		}
		
		for( File demoCookieFile : demoCookieFiles )
		{
			demoCookieFile.delete();
		}
	}

	/**
	 * @param prodId
	 * @return whether or not multiple keys for a product are allowed
	 * Override in subclass if allowed for a given product
	 */
	public boolean isDuplicateProductAllowed(ProductId prodId)
	{
		return false;
	}

	////////////////////////////////////////////////////////////////////////////////
	// Private Implementation
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return the lastModifiedTime
	 */
	private long getLastModifiedTime()
	{
		return lastModifiedTime;
	}

	/**
	 * @param lastModifiedTime the lastModifiedTime to set
	 */
	private void setLastModifiedTime( long lastModifiedTime )
	{
		this.lastModifiedTime = lastModifiedTime;
	}

	protected void addLicense( License newLicense ) throws SerialNumberException
	{
		addLicense( newLicense, Boolean.FALSE );
	}

	/**
	 * @param newLicense
	 * @param allowLicenseDowngrade
	 */
	protected void addLicense( License newLicense, Boolean allowLicenseDowngrade ) throws SerialNumberException
	{
	    for( Iterator<License> iterator = licenses.iterator(); iterator.hasNext(); )
		{
			License license = iterator.next();

			// Remove any demo licenses of the same product name (only 1 demo per product)
			if( newLicense.getProductId() == license.getProductId() && newLicense.isDemoMode() && license.isDemoMode() )
			{
			    clearCachedValues();
				iterator.remove();
				continue;
			}
			// Remove any same products (since there should only be 1 of each product id)
			if( license.isSameProduct( newLicense ) )
			{
				if( ! isDuplicateProductAllowed( newLicense.getProductId() ) )
				{
					iterator.remove();
					continue;
				}
				if( newLicense.equals( license ) )
					throw new SerialNumberException( "Duplicate license entered" );				
			}

			// Remove any main products that are lower than RTM and add a better one
			if( isMainProduct( license.getProductId() ) && isMainProduct( newLicense.getProductId() ) )
			{
				if (!allowLicenseDowngrade && (isProfessionalProduct(license.getProductId()) || isLiteProduct( newLicense.getProductId() ))) {
				// trying to add lower product throw error
					throw new SerialNumberException( "Main product license already exists" );
				}
				else
				{
					iterator.remove();
				}
			}
		}
		
		if( isMainProduct(newLicense.getProductId()) ) // send RTI Event on addition
		{
			RTI_Events.setLicenseKey( newLicense );
		}
		
		licenses.add( newLicense );
	}

	/**
	 * Clear out all the cached values
	 */
	protected void clearCachedValues()
	{
		cachedDaysRemaining = null;
		cachedIsDemoMode = null;
		cachedNumSeats = null;
	}

	/**
	 * Use securely-stored cookies to try and limit the number of serial numbers 
	 * added by demo users.
	 * 
	 * @param demoLicense
	 * @return true if we should believe the cookie i.e. add a new evaluation; otherwise false
	 * @throws IOException
	 */
	private boolean okToAddDemoLicense( License demoLicense )
		throws IOException
	{
		boolean retVal = true;
		
		File demoCookieFile = buildDemoCookieFile( demoLicense );
		if( demoCookieFile.exists() )
		{
			int numDemoCookies = getDemoCookieCount( demoCookieFile );
			boolean isNewSerialNumber = isNewDemoSerialNumber( demoCookieFile, demoLicense );
			
			retVal = ( numDemoCookies < MAX_DEMO_LICENSES ) &&
							 isNewSerialNumber;
		}
		
		return retVal;
	}
	
	/**
	 * Builds a demo cookie file for a given demo product, where there is only one
	 * demo allowed for each ProductId.
	 * 
	 * @param license
	 * @return a demo cookie File for the given prodId
	 */
	protected File buildDemoCookieFile( License license )
	{
		String cookieFileName = null;
		
		// Main
		if (isMainProduct( license.getProductId() ))
		{
			cookieFileName = DEMO_COOKIE_FILE_NAME_MAIN;
		}
		else
		{
			cookieFileName = DEMO_COOKIE_FILE_NAME_PREFIX + 
							 DEMO_COOKIE_FILE_NAME_DELIMITER + 
							 license.getProductId().productIdCode() +
							 DEMO_COOKIE_FILE_NAME_DELIMITER +
							 DEMO_COOKIE_FILE_NAME_EXTENSION;
		}
		
		return new File( cookieDir, cookieFileName );
	}
		
	/**
	 * Adds a demo cookie
	 * 
	 * @param demoLicense
	 * @throws IOException
	 */
	private void addDemoCookie( License demoLicense )
		throws IOException
	{
		BufferedWriter writer = null;
		
		try
		{
			writer = new BufferedWriter( new FileWriter( buildDemoCookieFile( demoLicense ), true ) );
			StringKobbler kob = new StringKobbler();
			String serialNum = kob.kobble( demoLicense.getSerialNumber() );
			
			writer.write( (new Date().getTime()) + "\n" );
			
			for( int i = 1; i < DEMO_COOKIE_COUNT; i++ )
			{
				writer.write( serialNum + "\n" );
			}
		}
		catch( GeneralSecurityException ge )
		{
			ge.printStackTrace();
		}
		finally
		{
			if( writer != null ) writer.close();
		}
	}

	/**
	 * Obtains the number of demo cookies 
	 * @return the number of demo cookies
	 */
	private int getDemoCookieCount( File demoCookieFile )
		throws IOException
	{
		BufferedReader reader = null;
		int retVal = 0;
		int lineCount = 0;
		
		try
		{
			reader = new BufferedReader( new FileReader( demoCookieFile ) );
			while( reader.readLine() != null) lineCount++;
			if( lineCount % DEMO_COOKIE_COUNT == 0 )
				retVal = lineCount / DEMO_COOKIE_COUNT;
			else
				retVal = MAX_DEMO_LICENSES;
		}
		catch( FileNotFoundException fnfe )
		{
			retVal = 0;
		}
		finally
		{
			if( reader != null ) reader.close();
		}
		return retVal;
	}
	
	protected long getDemoCookieCreationTime( File demoCookieFile )
	throws IOException
	{
		BufferedReader reader = null;
		long result = 0;
		
		try
		{
			reader = new BufferedReader( new FileReader( demoCookieFile ) );
			result = Long.parseLong( reader.readLine() );
		}
		catch( FileNotFoundException fnfe )
		{
		}
		finally
		{
			if( reader != null ) reader.close();
		}
		return result;
		}
	
	/**
	 * Determines if a demo serial number is new
	 * @param demoCookieFile
	 * @param demoLicense
	 * @return true if the serial number of demoLicense is new
	 * @throws IOException
	 */
	private boolean isNewDemoSerialNumber( File demoCookieFile, License demoLicense )
		throws IOException
	{
		BufferedReader reader = null;
		boolean retVal = true;
		
		try
		{
			reader = new BufferedReader( new FileReader( demoCookieFile ) );
			StringKobbler kob = new StringKobbler();
			String newSerialNum = kob.kobble( demoLicense.getSerialNumber() );
			String line = null;
			while( true )
				{
				if( (line = reader.readLine()) == null)
					break;
				else
				{
					if( line.startsWith( newSerialNum ) )
					{
						retVal = false;
						break;
					}
					else
					continue;
				}
				}
			}
			catch( FileNotFoundException fnfe )
			{
				retVal = true;
			}
			catch( GeneralSecurityException ge )
			{
				retVal = true;
				ge.printStackTrace();
			}
		finally
		{
			if( reader != null ) reader.close();			
		}
				return retVal;
			}
	
	
	protected synchronized void retrieveLicenses() throws Exception
	{
		long lastModifiedDate = getLastModifiedTime();
		
		// Check for updates to the licenses list on disk (in case of external modifications)
		long fileLastModified = licenseBallFile.lastModified();
		if( fileLastModified == lastModifiedDate )
		{
			return;
		}

		// Initialize instance data IAW no previous modified date or if license was removed 
		if( fileLastModified == 0 )
		{
			if( null != licenses )
			{
				licenses.clear();
			}
			else
			{
				licenses = new ArrayList<License>();
			}
			clearCachedValues();
			setLastModifiedTime( fileLastModified );
			return;
		}
		
		boolean oldFileFormat = false;

		try {
			oldFileFormat = isOldLicenseBallFileFormat();
		} catch (FileNotFoundException fnf){
			//first time, there is no ball file, 
			// don't set the last modified time
			return;
		}
		
		Collection<License> retrievedLicenses = new ArrayList<License>();
		licenses = retrievedLicenses; // replaced below
		clearCachedValues();
		
		StringKobbler kob = new StringKobbler();
		if (oldFileFormat) {
			licenses = readOldFormatLicenses();
		} else {
			licenses = new ArrayList<License>();
			maintenanceEndDate = null;
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document document = builder.parse(licenseBallFile);
		    
		    Node entListNode = document.getFirstChild();
		    Collection<Entity> licenseEnts = Entity.entityListFromXml(entListNode);
		    if (licenseEnts != null) {
		    	for (Entity licenseEnt : licenseEnts) {
		    		String defName = licenseEnt.getEntityDef();
		    		if (KEY_MAINTENANCE_END_DATE.equals(defName))
		    		{
		    			maintenanceEndDate = new Date(Long.parseLong(kob.unkobble(licenseEnt.getAttributeValueString(KEY_MAINTENANCE_END_DATE))));
		    		}
		    		else
		    		{
		    			String snEncrypted = licenseEnt.getAttributeValueString( "esp.license.data" );
		    			String sn = kob.unkobble( snEncrypted );
		    			String encryptedDate = licenseEnt.getAttributeValueString( "esp.license.temp" );
		    			String dateString = kob.unkobble( encryptedDate );
		    			Date dateAdded = ISO8601.stringToDate( dateString );
		    			
		    			License lic = new License( sn, dateAdded );
		    			lic.setLiteAndProFlags(isLiteProduct(lic.getProductId()), isProfessionalProduct(lic.getProductId()));
		    			licenses.add(lic);
		    		}
		    	}
		    }
		}
		
		if (oldFileFormat) {
			storeLicenses(); // last modified time set within
		} else {
			setLastModifiedTime( fileLastModified );			
		}
	}


	/**
	 * let's find out which format we are using...old format is binary, and new is XML
	 *  	 testing the first five bytes 0x3c "<"
	 * 								0x3f "?"
	 * 								0x78 "x"
	 * 								0x6d "m"
	 * 								0x6c "l"
	 * or 3c 3f 78 6d 6c = <?xml
	 * @return true if the ball file is in the old binary format
	 * @throws IOException 
	 */
	private boolean isOldLicenseBallFileFormat() throws IOException
	{
		boolean bOldFormat = false;
		
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream( new FileInputStream( licenseBallFile ) );
			bOldFormat = true; 
			
			byte[] fiveBytes = new byte[5];
			bis.read( fiveBytes, 0, 5 );
			if (fiveBytes[0] == 0x3c && fiveBytes[1] == 0x3f && fiveBytes[2] == 0x78 && fiveBytes[3] == 0x6d && fiveBytes[4] == 0x6c) {
				bOldFormat = false;
			}
		} finally {
			if (null != bis) {
				bis.close();
			}
		}
		return bOldFormat;
	}

	/**
	 * @return a list of licenses from the old format ball file
	 */
	private Collection<License> readOldFormatLicenses() throws Exception
	{
		Collection<License> newLicenses = new ArrayList<License>();
		Collection oldLicenses = null;
		
		try {
		
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream( licenseBallFile ) ));
			
			oldLicenses = (Collection )ois.readObject();
			ois.close();
			clearCachedValues();
			
			// compute the expire date for all of them			
			for (License l : licenses)
			{
				l.computeDateExpires();
			}
		} catch (FileNotFoundException e) {
			return newLicenses;
		} catch (InvalidObjectException e) {
			licenseBallFile.delete();
			return newLicenses;
		} catch (IOException e) {
			throw e;
		} catch (ClassNotFoundException e) {
			throw e;
		}
		
		// Old license objects are read through reflection
		for (Object oldLicense : oldLicenses)
		{
			Class<?> oldClass = oldLicense.getClass();
			Method getSnMethod = oldClass.getDeclaredMethod("getSerialNumber");
			Method getDateAddedMethod = oldClass.getDeclaredMethod("getDateAdded");
			String sn = (String)getSnMethod.invoke(oldLicense);
			Date dateAdded = (Date)getDateAddedMethod.invoke(oldLicense);
			
			License newLicense = new License(sn, dateAdded);
			newLicense.setLiteAndProFlags(isLiteProduct(newLicense.getProductId()), isProfessionalProduct(newLicense.getProductId()));

			if (newLicense.getProductId() == ProductId.FontServerLdap) continue; // FontServer licenses are dropped
			
			newLicenses.add(newLicense);
		}
		
		return newLicenses;
	}

	private void storeLicenses() throws IOException
	{
		Collection<Entity> licenseRepEntities = new ArrayList<Entity>();
		StringKobbler kob = new StringKobbler();
		
		// Add the maintenance end date as an entity
		if (maintenanceEndDate != null)
		{
			Entity ent = new Entity();
			ent.setEntityDef( KEY_MAINTENANCE_END_DATE );
			try {
				String sMaintDate = String.valueOf( maintenanceEndDate.getTime() );
				ent.addAttribute( new Attribute( KEY_MAINTENANCE_END_DATE, kob.kobble(sMaintDate)));
				licenseRepEntities.add( ent );
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
		}
		
		for (License lic : licenses) {
			Entity ent = new Entity();
			ent.setEntityDef( "esp.license" );
			
			try {
				ent.addAttribute( new Attribute( "esp.license.data", kob.kobble(lic.getSerialNumber())));
				ent.addAttribute( new Attribute( "esp.license.temp", kob.kobble(ISO8601.dateToString(lic.getDateAdded())) ));
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				continue; // skip it
			}
			
			licenseRepEntities.add(ent);
		}
		
		File tempFile = new File(licenseBallFile.getAbsolutePath() + "-tmp");
		try (FileOutputStream os = new FileOutputStream( tempFile ))
		{
			String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
			os.write(header.getBytes("UTF-8"));
			os.write(Entity.entityCollectionToXML(licenseRepEntities).getBytes("UTF-8"));
		}
		
		// pause a second before replacing the ball file
		try {
			Thread.sleep(1000);
		} catch (Exception e){}

		Files.move(tempFile.toPath(), licenseBallFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		setLastModifiedTime( licenseBallFile.lastModified() );		
	}

	
	////////////////////////////////////////////////////////////////////////////////
	// Inner Class
	////////////////////////////////////////////////////////////////////////////////
	private class DemoCookieFilenameFilter implements FilenameFilter
	{
		public boolean accept(File dir, String filename)
		{
			return filename.startsWith( DEMO_COOKIE_FILE_NAME_PREFIX ); 
		}
	}
	
	private static class Entity
	{
		protected String GUID;
		protected String entityDef;
		
		private Integer version;
		private Collection<Attribute> attributes; //properties
		
		public Entity() 
		{ 
		}
		
		public void addAttribute( Attribute attribute )
		{
			if( attributes == null )
				attributes = new HashSet<Attribute>();
			
			attributes.add( attribute );
		}

		public Collection<Attribute> getAttributesAsCollection()
		{
			return attributes;
		}
		
		/**
		 * @param attrName Name of attribute.
		 * @return the attribute with the given name, or null if none
		 */
		public Attribute getAttribute(String attrName)
		{
			Collection<Attribute> attributes = getAttributesAsCollection();
			if( attributes != null )
			{
				for (Attribute attr : attributes)
				{
					if (attr.getName() != null) {
						if (attr.getName().equals(attrName))
							return attr;
					}
				}
			}
			return null;
		}
		
		public String getAttributeValueString(String attrName)
		{
			Attribute attr = getAttribute( attrName );
			if (attr != null)
			{
				if (attr.getValue() != null)
				{
					return attr.getValue();
				}
			}
			return "";
		}
		
		public void addAttributes( Collection<Attribute> attributes )
		{
			if (attributes == null)
				return;

			if( this.attributes == null )
				this.attributes = new HashSet<Attribute>();
			
			this.attributes.addAll( attributes );
		}

		@XmlAttribute
		public String getEntityDef() {
			return entityDef;
		}

		public void setEntityDef(String entityDef) {
			this.entityDef = entityDef;
		}

		@XmlAttribute(required=false)
		public String getGUID() {
			return GUID;
		}

		public void setGUID(String guid) {
			if( UUID.isValidUUID( guid ) == true )
				GUID = guid;
			else
				throw new IllegalArgumentException( "IllegalArgumentException: The GUID is either not valid or not in the proper format." );
		}

		@XmlAttribute
		public Integer getVersion() {
			return version;
		}

		public void setVersion(Integer version) {
			this.version = version;
		}
		
		
		@Override
		public String toString()
		{
			return this.toXML(0);
		}
		
		public String toXML(int numTabs)
		{
			StringBuffer sb = new StringBuffer();
			
			for (int n = 0; n < numTabs; n++)
				sb.append('\t');
				
			sb.append( "<entity" );
			if (getEntityDef() != null) {
				sb.append( " defname=\"" );
				sb.append( getEntityDef() ).append( "\"" );
			}
			
			if (getGUID() != null)
			{
				sb.append( " guid=\"" );
				sb.append( getGUID() ).append( "\"" );
			}
			
			if (getVersion() != null)
			{
				sb.append( " version=\"" );
				sb.append( getVersion().toString() ).append( "\"" );
			}
			
			sb.append( ">\n" );
			  
			Collection<Attribute> attrs = getAttributesAsCollection();
			if (attrs != null && attrs.size() > 0)
			{
				for (int n = 0; n < numTabs+1; n++)
					sb.append('\t');
				
				sb.append( "<attr-list>\n" );
				
				for (Attribute attr : attrs) {
					sb.append( attr.toXML(numTabs+2) );
				}
				
				for (int n = 0; n < numTabs+1; n++)
					sb.append('\t');
				
				sb.append( "</attr-list>\n" );
			}

			for (int n = 0; n < numTabs; n++)
				sb.append('\t');
			
			sb.append( "</entity>\n" );
			
			return sb.toString();
		}
		
		public static String entityCollectionToXML(Collection<Entity> ents)
		{
			StringBuffer sb = new StringBuffer();
			sb.append( "<entity-list>\n" );
			
			if (ents != null)
			{
				for (Entity ent : ents)
				{
					sb.append( ent.toXML(1) );
				}
			}
			
			sb.append( "</entity-list>\n" );
			
			return sb.toString();
		}
		
		public static Entity entityFromXML( Node entNode )
		{
			if (null == entNode)
				return null;
			
			Entity ent = new Entity();
			
			NamedNodeMap xmlAttrs = entNode.getAttributes();
			if (xmlAttrs != null)
			{
				Node defnameNode = xmlAttrs.getNamedItem( "defname" );
				if (defnameNode != null) {
					ent.setEntityDef( defnameNode.getNodeValue() );
				}
				Node versionNode = xmlAttrs.getNamedItem( "version" );
				if (versionNode != null) {
					ent.setVersion( Integer.valueOf(versionNode.getNodeValue()) );
				}
				Node guidNode = xmlAttrs.getNamedItem( "guid" );
				if (guidNode != null) {
					ent.setGUID( guidNode.getNodeValue() );
				}
			}
			
			NodeList entChildNodes = entNode.getChildNodes();
			if (null == entChildNodes)
				return ent;
			
			for (int childIndex = 0; childIndex < entChildNodes.getLength(); childIndex++)
			{
			    Node child = entChildNodes.item( childIndex );
			    if (null != child && "attr-list".equals( child.getNodeName() ))
				{
			    	Collection<Attribute> attrs = Attribute.listFromXMLNode( child );
			    	if (attrs != null)
			    	{
			    		ent.addAttributes( attrs );
			    	}
				}
			}
			
			return ent;
		}
		
		public static Collection<Entity> entityListFromXml( Node entListNode )
		{
			Collection<Entity> ents = null;
			if (null == entListNode)
				return ents;
			
			ents = new ArrayList<Entity>();

			NodeList children = entListNode.getChildNodes();
			if (null == children)
				return ents;
			
			for (int index = 0; index < children.getLength(); index++) {
				Node childNode = children.item( index );
			    if (null != childNode && "entity".equals( childNode.getNodeName() ))
				{
			    	Entity ent = entityFromXML( childNode );
			    	if (null != ent) {
			    		ents.add( ent );
			    	}
				}
			}
			
			return ents;
		}

		/**
		 * Two entities are the same when they have the same GUID
		 */
		@Override
		public boolean equals(Object obj) 
		{
			if (this == obj)
				return true;
			if ((obj instanceof Entity) == false)
				return false;
			
			Entity that = (Entity)obj;
			String thisGuid = this.getGUID();
			String thatGuid = that.getGUID();
			
			if( thisGuid == null) return (thatGuid == null);
			if( thatGuid == null) return false;
			
			return thisGuid.equalsIgnoreCase( thatGuid );
		}

		@Override
		public int hashCode() 
		{
			int result = 17;
			if (this.GUID != null) result = 37*result + this.getGUID().hashCode();

			return result;
		}
	}
	
	private static class Attribute
	{
		protected String name;
		private String value;
		
		public Attribute() {
			this.value = "";
		}
		
		public Attribute(String name, String value) {
			this.name = name;
			if( value == null ) value = "";
			this.value = value;
		}
			
		@XmlAttribute
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}
		
		public void setValue(String value)
		{
			if( value == null ) value = "";
			this.value = value;
		}
		
		@Override
		public String toString()
		{
			return this.toXML(0);
		}
		
		public String toXML(int numTabs)
		{
			StringBuffer sb = new StringBuffer();
			
			for (int n = 0; n < numTabs; n++)
				sb.append('\t');
				
			sb.append( "<attr" );
			if (getName() != null) {
				sb.append( " defname=\"" );
				sb.append( getName() ).append( "\"" );
			}
			
			sb.append( ">" );
			
			String value = getValue();
			if (value != null)
			{
				// truncate here
				if (value.length() > 100)
				{
					value = value.substring( 0, 64 ) + "...(bytes omitted)...";
				}
				sb.append( value  );
			}
			
			sb.append( "</attr>\n" );
			
			return sb.toString();
		}
		
		public static Attribute fromXMLNode( Node attrNode )
		{
			if (null == attrNode)
				return null;
			
			Attribute attr = new Attribute();
			
			NamedNodeMap xmlNodeAttrs = attrNode.getAttributes();
			if (xmlNodeAttrs != null)
			{
				Node defnameNode = xmlNodeAttrs.getNamedItem( "defname" );
				if (null != defnameNode) {
					attr.setName( defnameNode.getNodeValue() );
				}
			}
			
			attr.setValue( attrNode.getTextContent() );
			
			return attr;
		}
		
		public static Collection<Attribute> listFromXMLNode( Node attrListNode )
		{
			if (null == attrListNode)
				return null;

			Collection<Attribute> attrs = new ArrayList<Attribute>();
			
			NodeList children = attrListNode.getChildNodes();
			if (null == children)
				return attrs;
			
			for (int index = 0; index < children.getLength(); index++)
			{
				Node attrNode = children.item( index );
				if ("attr".equals( attrNode.getNodeName() ))
				{
					Attribute attr = Attribute.fromXMLNode( attrNode );
					if (null != attr)
					{
						attrs.add( attr );
					}
				}
			}
			
			return attrs;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if ((obj instanceof Attribute) == false)
				return false;
			
			Attribute that = (Attribute)obj;
			
			if (this.getName() == null) {
				if (that.getName() != null)
					return false;
			}
			else if( this.getName().equals( that.getName() ) == false)
				return false;
			
			if (this.getValue() == null) {
				if (that.getValue() != null)
					return false;
	          } else if( this.getValue().equals( that.getValue() ) == false)
				return false;
	          
			return true;
		}

		@Override
		public int hashCode() {
			int result = 17;
			if (this.getName() != null) result = 37*result + this.getName().hashCode();
			if (this.getValue() != null) result = 37*result + this.getValue().hashCode();
			return result;
	      }
	}

	@Override
	public boolean isKnownProductId(ProductId productId) throws SerialNumberException
	{
		return false;
	}

	@Override
	public Collection<dalveza.esp.dto.Attribute> getLicenseInfoForServerInfo() throws SerialNumberException
	{
		return null;
	}
}

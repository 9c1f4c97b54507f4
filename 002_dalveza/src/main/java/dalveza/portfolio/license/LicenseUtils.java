package dalveza.portfolio.license;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ElasticSearch;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LicenseUtils
{
    public static int ASSET_CAP_FOR_STUDIO_LICENSE = 100000;
    public static int ASSET_CAP_FOR_DEMO_LICENSE = 10000000;
    public static int ASSET_CAP_QUANTUM = 250000;
    public static int CATALOG_CAP_FOR_STUDIO_LICENSE = 1; // Allow only one catalog for Studio

    /**
     * Test if Portfolio Server is in Demo mode. This considers if the
     * Demo has Time Bombed.
     *
     * @return true if the server is in Demo mode, false otherwise.
     */
    public static boolean isInDemoMode() throws SerialNumberException
    {
        LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();
        boolean isDemo = licenseManager.isLicensed( ProductId.PortfolioDemo );
        boolean demoHasNotBombed = !licenseManager.hasTimeBombed( LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT );
        return isDemo && demoHasNotBombed;
    }

    /**
     * Test if Portfolio API is licensed, either explicitly or by the Demo.
     *
     * @return true if the API is licensed, false otherwise.
     */
    public static boolean isLicensedForApi() throws SerialNumberException
    {
        LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();
        return licenseManager.isLicensed( ProductId.PortfolioAPI ) || isInDemoMode();
    }

    /**
     * Test if Portfolio Mobile is licensed, either explicitly as Portfolio Sever, or by the Demo.
     *
     * @return true if Portfolio Mobile is licensed, false otherwise.
     */
    public static boolean isLicensedForPortfolioMobile() throws SerialNumberException
    {
        LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();
        return licenseManager.isLicensed( ProductId.PortfolioServer ) || isInDemoMode();
    }

    /**
     * Test if Portfolio Desktop is licensed, either explicitly, or by the Demo.
     *
     * @return true if Portfolio Desktop is licensed, false otherwise.
     */
    public static boolean isLicensedForLiteDesktop() throws SerialNumberException
    {
        LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();
        return licenseManager.isLicensed( ProductId.PortfolioServer ) || licenseManager.isLicensed( ProductId.PortfolioStudio ) || isInDemoMode();
    }

    /**
     * Test if NetPublish is licensed, either explicitly, or by the Demo.
     *
     * @return true if NetPublish is licensed, false otherwise.
     */
    public static boolean isLicensedForNP() throws SerialNumberException
    {
        LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();
        return licenseManager.isLicensed( ProductId.NetPublish ) || isInDemoMode();
    }

    /**
     * Test if Single Sign-on module is licensed, either explicitly, or by the Demo.
     *
     * @return true if Single Sign-on module is licensed, false otherwise.
     */
    public static boolean isLicensedForSSO() throws SerialNumberException
    {
        LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();
        return licenseManager.isLicensed( ProductId.PortfolioSingleSignOn ) || isInDemoMode();
    }

    /**
     * Test if MediaEngine is licensed, either explicitly, or by the Demo.
     *
     * @return true if MediaEngine module is licensed, false otherwise.
     */
    public static boolean isLicensedForMediaEngine() throws SerialNumberException
    {
        LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();
        return licenseManager.isLicensed( ProductId.PortfolioMediaEngine ) || isInDemoMode();
    }

    /**
     * Test if the directory integration module is licensed.
     *
     * @return true if the directory integration module is licensed, false otherwise.
     * @throws DamEspException if the license manager is unavailable or the license check fails
     */
    public static boolean isLicensedForDirectoryServices() throws DamEspException
    {
        LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();

        if (null == licenseManager)
            throw new DamEspException(FaultCode.UnexpectedError, "Failed to retrieve license manager instance." );

        try { return licenseManager.isDirectoryIntegrationModuleLicensed(); }
        catch ( SerialNumberException sne ) { throw new DamEspException(FaultCode.UnexpectedError, sne.getMessage() ); }
    }

    /**
     * Test if the Smart Keywords feature is licensed; outside of the Demo,
     * the maintenance period must not have ended.
     *
     * @return true if Smart Keywords is licensed, false otherwise.
     */
    public static boolean isLicensedForSmartKeywords() throws SerialNumberException
    {
        if( isInDemoMode() )
            return true;

        Date maintenanceEndDate = LicenseManagerImpl.getInstance().getMaintenanceEndDate();
        return maintenanceEndDate != null && System.currentTimeMillis() < maintenanceEndDate.getTime();
    }

    /**
     * Determine the product Id represented by the given serial number
     *
     * @param serialNumber The serial number
     * @return The product id, or ProductId.Unknown
     */
    public static ProductId getProductIdFromSerialNumber( String serialNumber )
    {
        ProductId result = ProductId.Unknown;

        if ( serialNumber.trim().length() > 1 )
        {
            String productIdCode = serialNumber.trim().toUpperCase().substring( 0, 2 );
            result = ProductId.validateIdCode( productIdCode );
        }

        return result;
    }

    /**
     * Check if the requested serial number is valid given the provided existing serial numbers.
     *
     * @param existing The serial numbers currently in play
     * @param requested The newly requested serial number
     * @throws SerialNumberException
     */
    public static void checkLicenseCompatibility( Collection<ProductId> existing, ProductId requested) throws SerialNumberException
    {
        // If any licenses are currently present, anything if fine
        if( existing != null && !existing.isEmpty() )
            return;

        // If the requested product is the main product, that's fine
        if ( LicenseManagerImpl.getInstance().isMainProduct( requested ) )
            return;

        // If the requested product is the Portfolio Demo, that's fine
        if ( requested.equals( ProductId.PortfolioDemo ) )
            return;

        // If the requested product is NOT the main product, and there are no current licenses, that's bad.
        throw new SerialNumberException( "Existing Portfolio Server license required" );
    }

    private static long totalAssetCount = 0;
    private static long lastTimeTotalAssetCountUpdated = 0;
    private static final int kAssetCountTimeInterval = 1000;

    public static synchronized long getTotalAssetCount() throws Exception
    {
        long now = new Date().getTime();

        if( now > lastTimeTotalAssetCountUpdated + kAssetCountTimeInterval )
        {
        	totalAssetCount = ElasticSearch.countAssets();
            lastTimeTotalAssetCountUpdated = now;
        }

        return totalAssetCount;
    }

    private static ProductId assetCapProductId = null;
    private static long lastTimeAssetCapProductIdUpdated = 0;
    private static final int kAssetCapProductIdUpdateInterval = 3000;

    private static synchronized void updateAssetCapProductId() throws Exception
    {
        long now = new Date().getTime();

        if( now > lastTimeAssetCapProductIdUpdated + kAssetCapProductIdUpdateInterval )
        {
            lastTimeAssetCapProductIdUpdated = now;

            LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();

            if( licenseManager.isLicensed( ProductId.PortfolioStudio ) )
                assetCapProductId = ProductId.PortfolioStudio;
            else if( licenseManager.isLicensed( ProductId.PortfolioAssetCap ) )
                assetCapProductId = ProductId.PortfolioAssetCap;
            else if( licenseManager.isDemoMode( LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT ) )
                assetCapProductId = ProductId.PortfolioDemo;
        }
    }

    /**
     * Check if the the cap on Portfolio assets has been reached.
     * This function manages how frequently the number of assets is checked, to prevent a performance hit.
     *
     * The asset cap is reached if:
     *  1. The product installed is Studio and total assets >= 100,000
     *  2. The product is "AssetCap", and using 250k quanta, the employed number of quanta are reached. I.e. 1,500,000 assets for 6 quanta.
     *  3. The product is not Studio, not AssetCap, and not demo mode. I.e., Desktop+Collaborate only.
     *
     * @return bool True if we can't add anymore assets, false otherwise.
     */
    public static boolean isAssetCapReached() throws Exception
    {
        long totalNumAssets = getTotalAssetCount();
        return isAssetCapReached( totalNumAssets );
    }

    /**
     * Check if the the cap on Portfolio assets has been reached, and let the caller supply
     * the total assets response form ES, versus incurring the overhead of retrieving it.
     *
     * The asset cap is reached if:
     *  1. The product installed is Studio and total assets >= 100,000
     *  2. The product is "AssetCap", and using 250k quanta, the employed number of quanta are reached. I.e. 1,500,000 assets for 6 quanta.
     *  3. The product is not Studio, not AssetCap, and not demo mode. I.e., Desktop+Collaborate only.
     *
     * @return bool True if we can't add anymore assets, false otherwise.
     */
    public static boolean isAssetCapReached( long totalNumAssets ) throws Exception
    {       
        updateAssetCapProductId();

        boolean assetCapReached = false;

        if( !isInDemoMode() )
        {
            if( assetCapProductId == ProductId.PortfolioAssetCap )
            {
                LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();

                // Determine the asset cap by multiplying the number of asset cap
                // quanta employed by the size of each quanta
                int assetCap = licenseManager.getNumSeats( LicenseManagerIF.SEAT_TYPE.ASSET_CAP ) * ASSET_CAP_QUANTUM;

                // Finally return whether or not the current number of assets is greater
                // than or equal to the computed asset cap
                assetCapReached = totalNumAssets >= assetCap;
            }
            else if( assetCapProductId == ProductId.PortfolioStudio && totalNumAssets >= ASSET_CAP_FOR_STUDIO_LICENSE )
            {
                assetCapReached = true;
            }
            else if( assetCapProductId == null )
            {
                // If no license is found, then set assetCapReached to true to prevent adding more assets.
                assetCapReached = true;
            }
        }

        return assetCapReached;
    }
    
    public static Optional<License> createLicense (String serialNumber)
    {
    	try
    	{
    		return Optional.of(new License (serialNumber));
    	}
    	catch (SerialNumberException e)
    	{
    		return Optional.empty();
    	}
    }
    
    public static List<String> discernSerialNumbers (List<String> sns)
    {        
    	Comparator<License> licenseComparator = Comparator.comparing (License::getSerialNumber, Comparator.naturalOrder());
    	
    	return sns
    		.stream()
    		.map (sn -> createLicense (sn))
    		.flatMap (o -> (o.isPresent ()) ? Stream.of (o.get()) : Stream.empty ())
            .collect (Collectors.groupingBy(
                License::getProductId,
                Collectors.maxBy (licenseComparator)))
            .values ().stream ()
            .collect (Collectors.toList ()).stream()
            .flatMap (o -> (o.isPresent ()) ? Stream.of (o.get()) : Stream.empty ())
            .map (License::getSerialNumber)
            .collect (Collectors.toList ()); 
    }
    
    public static void sortSerialNumbers (List<String> sns)
    {
        if (null != sns)
            sns.sort ((s1, s2) ->
            {
                LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance ();
                boolean isS1MainProduct = licenseManager.isMainProduct (LicenseUtils.getProductIdFromSerialNumber (s1));
                boolean isS2MainProduct = licenseManager.isMainProduct (LicenseUtils.getProductIdFromSerialNumber (s2));

                if (isS1MainProduct && !isS2MainProduct)
                {
                    return -1;
                }
                else if (!isS1MainProduct && isS2MainProduct)
                {
                    return 1;
                }
                else
                {
                    return s1.compareTo (s2);
                }
            });
    }    
}

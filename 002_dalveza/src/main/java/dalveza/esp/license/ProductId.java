package dalveza.esp.license;

/**
 * The products a serial number can license. A serial number begins with the
 * two-letter code of its product ({@link #productIdCode()}).
 */
public enum ProductId
{
	PortfolioStudio("ST", "Portfolio Studio"),
	PortfolioServer("PS", "Portfolio Server"),
	NetPublish("NP", "Portfolio NetPublish"),
	PortfolioMediaEngine("ME", "Portfolio Media Engine"),
	PortfolioUserConnection("UC", "Portfolio User Connection"),
	PortfolioSingleSignOn("SO", "Portfolio Single Sign-On"),
	PortfolioNetPublishReporting("NR", "Portfolio NetPublish Reporting"),
	PortfolioAPI("AP", "Portfolio API"),
	PortfolioAssetCap("AC", "Portfolio Asset Cap"),
	PortfolioDemo("PD", "Portfolio Demo"),
	FontServerLdap("FL", "Font Server LDAP"),
	Unknown("??", "Unknown product"),
	;

	private final String code;
	private final String description;

	private ProductId(String code, String description)
	{
		this.code = code;
		this.description = description;
	}

	/**
	 * @return the two-letter code that begins this product's serial numbers
	 */
	public String productIdCode()
	{
		return code;
	}

	/**
	 * @return the product's name as the licence list shows it
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param code a two-letter product code, in any case
	 * @return the product with that code, or {@link #Unknown}
	 */
	public static ProductId validateIdCode(String code)
	{
		if (code != null)
		{
			for (ProductId pid : values())
			{
				if (pid != Unknown && pid.code.equalsIgnoreCase(code.trim()))
				{
					return pid;
				}
			}
		}
		return Unknown;
	}
}

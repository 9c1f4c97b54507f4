/*
 * Carries licensing details, a maintenance end date and a list of serial numbers, which are set
 * through the two-argument constructor or the individual setters.
 */
package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LicensingInfo {

	public LicensingInfo() {
	}

	/**
	 * Stores the given references as passed, so a null list replaces the empty default.
	 */
	public LicensingInfo(Date maintenanceEndDate, List<String> serialNumbers) {
		setMaintenanceEndDate(maintenanceEndDate);
		setSerialNumbers(serialNumbers);
	}
	
	public List<String> getSerialNumbers() {
		return serialNumbers;
	}

	public void setSerialNumbers(List<String> serialNumbers) {
		this.serialNumbers = serialNumbers;
	}

	public Date getMaintenanceEndDate() {
		return maintenanceEndDate;
	}

	public void setMaintenanceEndDate(Date d) {
		this.maintenanceEndDate = d;
	}

	/**
	 * Starts as an empty ArrayList, so an object built with the no-argument constructor has no
	 * serial numbers rather than a null list.
	 */
	private List<String> serialNumbers = new ArrayList<String>();	
	private Date maintenanceEndDate;
}

/*
 * Prints a tab-separated header and then one line per License from the facade, using the
 * credentials map prepared by the base class.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.license.License;

import java.util.Collection;

import org.apache.commons.chain.Context;

/**
 * 
 * <p>
 * Output all serial numbers' detail information.
 * </p>
 * 
 *  
 */
public class GetSerialNumbersCommand extends AbstractFacadeCommand {

	/**
	 * @see dalveza.esp.admin.command.AbstractFacadeCommand#exec(org.apache.commons.chain.Context)
	 */
	@Override
	boolean exec(Context context) throws Exception {
		EspAdminFacade facade = new EspAdminFacade();
		StringBuffer sb = new StringBuffer();
		// The header columns are separated by two tabs each; the row layout comes from License's
		// toString.
		sb.append("Serial Number ---------------");
		sb.append("\t\t");
		sb.append("Date Entered ");
		sb.append("\t\t");
		sb.append("Feature Description ------------");
		System.out.println(sb.toString());
        Collection<License> result = facade.getLicenses(parameters);

        // A null collection prints only the header, and the command returns false in every case.
        if (result != null)
        {
            for (License license : result)
            {
                System.out.println(license);
            }
        }

		return false;
	}
}

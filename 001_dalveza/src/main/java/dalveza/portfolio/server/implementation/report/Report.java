package dalveza.portfolio.server.implementation.report;

import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.RTI.RTI_Utils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.Invocable;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class that supports sending various reports to the client. <br>
 * <br>
 * The following process is used to send a request to the client:
 * <ul>
 * <li>Create a Report class specific to the type of report</li>
 * <li>{@link Report#invoke} will be called to process the result</li>
 * <li>The remaining abstract methods must be implemented by the Report specific
 * class</li>
 * <li>The report data is written to {@code os} which will
 * cause it to be sent to the client</li>
 * </ul>
 * <br>
 * Various utility methods are available to help format the column headers and
 * data
 * 
 */
public abstract class Report implements Invocable<Response> {

	/**
	 * The type of report
	 */
	protected ReportType reportType;

	/**
	 * The output stream which will be used to send the report to the client
	 */
	protected OutputStream os;

	/**
	 * The Portfolio session ID for permission checking
	 */
	protected String sessionId;

	/**
	 * Start date for the report. Set to null for all dates
	 */
	protected String startingDate;

	/**
	 * End date for the report. Set to null for all dates.
	 */
	protected String endingDate;

	/**
	 * The locale for the headers of the report
	 */
	protected String locale;

	/**
	 * An optional format parameter, set to null when not in
	 * use.
	 */
	protected String format;


	/**
	 * If the report should contain headers.
	 */
	protected boolean includeHeader = true;



	/**
	 * This report's data column delimiter.
	 */
	protected static String DELIMITER = "\t";

	/**
	 * Class logger instance.
	 */
	static private final Logger log = LoggerFactory.getLogger(Report.class);

	/**
	 * Indicates that the 'Logi' format is being used. 
	 */
	public static final String FORMAT_LOGI = "logi";

	/**
	 * Construct a Report
	 * 
	 * @param reportType
	 *            The type of report this is
	 * @param sessionId
	 *            The Portfolio session ID to validate operation
	 * @param startingDate
	 *            The starting date for the report
	 * @param endingDate
	 *            The ending date for the report
	 * @param locale
	 *            The localized headings for the report
	 */
	public Report(ReportType reportType, String sessionId, String startingDate,
			String endingDate, String locale, boolean includeHeader, String format) {
		this.reportType = reportType;
		this.sessionId = sessionId;
		this.startingDate = nullIfEmpty(startingDate);;
		this.endingDate = nullIfEmpty(endingDate);;
		this.locale = locale;
		this.includeHeader = includeHeader;
		this.format = format;
	}

	public ReportType getReportType() {
		return reportType;
	}

	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
	}

	/*
	 * Methods that must be implemented by the report specific class.
	 */
	protected abstract String getFilename();
	protected abstract void checkPermissions() throws DamEspException;
	protected abstract void writeReportTitle() throws IOException;
	protected abstract void writeColumnHeaders() throws IOException;
	protected abstract void writeReportBody() throws Exception;

	/**
	 * The method that will be called by the queue to process the results and
	 * send them to the client
	 * 
	 * @return The response with or without any attachments to send to the
	 *         client
	 * @throws DamEspException
	 *             In the event of a portfolio exception
	 */
	public Response invoke() throws DamEspException {

		// Does the session ID have permission to generate this report?
		checkPermissions();

		// Send the RTI message that we created this report
		sendRTIForReport();

		return Response.status(200).entity(new ReportStreamingOutput(this))
				.type("text/tab-separated-values")
				.header("Content-Disposition", "attachment; filename=\"" + getFilename() + "\"").build();
	}

	/**
	 * Simple way to allow derived classes to send the appropriate RTI
	 */
	protected void sendRTIForReport() {
		RTI_Utils.sendEventForReport(getReportType(), includeHeader);

	}

	/**
	 * The class that specifically allows a report to be written out directly to
	 * the OutputStream. It will call the appropriate report specific methods to
	 * write all of the header, column and report body lines for the report.
	 */
	protected static class ReportStreamingOutput implements
			StreamingOutput {

		private final Report REPORT;

		/**
		 * Construct the streaming output stream
		 * @param report The report that will have data to be sent to the client.
		 */
		public ReportStreamingOutput(Report report) {
			REPORT = report;
		}

		/**
		 * Called by the JAX-RS code when time to send or stream the report to the client
		 * @param os The output stream the report is written to
		 * @throws IOException
		 * @throws WebApplicationException
		 */
		@Override
		public void write(OutputStream os) throws IOException,
				WebApplicationException {
			try(OutputStream out = new BufferedOutputStream(os)) {
				
				// Set the output stream for the report
				REPORT.os = out;

                if (REPORT.includeHeader) {
				    // Write out the header information such as the date range
                    REPORT.writeHeaderInformation();
                }

				// Write out the column headers
				REPORT.writeColumnHeaders();

				// Write out the report rows for each object returned
				REPORT.writeReportBody();
				os.flush();
			} catch (IOException ioe) {
				String msg = "IOException returning report content";
				if ( "org.apache.catalina.connector.ClientAbortException".equals(ioe.getClass().getName()) ) {
					log.debug(msg,ioe);
				} else {
					log.error(msg,ioe);
				}
				throw ioe;
			} catch (Throwable t) {
				log.error("Exception returning report content",t);
				throw new RuntimeException(t);
			}
		}
	}

	/**
	 * This method writes an empty string with a new line terminator.
	 * 
	 * @throws IOException
	 *             In the event of an error writing
	 */
	protected void writeReportLine() throws IOException {
		writeReportLine("");
	}

	/**
	 * This method writes a string with a new line terminator which allows each
	 * report specific section to write out data lines.
	 * @param s The string to write to the report writer
	 * 
	 * @throws IOException
	 *             In the event of an error writing
	 */
	protected void writeReportLine(String s) throws IOException {
		s = s + "\n";
		os.write(s.getBytes("UTF-8"));
	}


	/**
	 * Default method to write the report title, date range and one blank line
	 * @throws IOException
	 */
	protected void writeHeaderInformation() throws IOException {
		writeReportTitle();
		writeOptionalDateRange();
		writeReportLine();
	}

	/**
	 * Writes the report date range if it was provided by the client.  The values
	 * are a localized string that includes the from and to date performed on the report.
	 * <br>
	 * The date range is written only if both the from and to dates are not null.<br>
	 * If the date range is not written there shall NOT be any blank line after it.
	 * @throws IOException
	 */
	protected void writeOptionalDateRange() throws IOException {
		if (null != startingDate && null != endingDate) {


			SimpleDateFormat format = new SimpleDateFormat(DamConstants.Strings.DATE_TIME_FORMAT.forLocale(locale));
			String fromTimestamp = format.format(DateUtils.stringToDate2(startingDate));
			String toTimestamp = format.format(DateUtils.stringToDate2(endingDate));
			String dateRangeTemplate = DamConstants.Strings.DATE_RANGE.forLocale(locale);
			writeReportLine(String.format(dateRangeTemplate,fromTimestamp, toTimestamp));
		}
	}
	
	/**
	 * Return the column header locale to use.  This method is used for the "Logi" 
	 * case where the headers should be in English.
	 * @return The locale to use
	 */
	protected String getColumnHeaderLocale() {
		String tmpLocale = locale;  // Use the specified locale
		if ( Report.FORMAT_LOGI.equals(format) ) {
			tmpLocale = "en_US";    // Use US English (for Logi)
		}
		return tmpLocale;
	}
	
	/**
	 * If `s` is the empty string, return null. Otherwise return `s`.
	 * @param s The string to test
	 * @return The string or null if the string is empty
	 */
	protected static String nullIfEmpty(String s) {
		return (((s != null) && s.isEmpty()) ? null : s);
	}
	
	/**
	 * If `catalogId` is non-null, set the current report catalog description from the cached catalog name
	 * associated with `catalogId`. Otherwise use the "All Catalogs" string.
	 * @param catalogId The catalog ID or null
	 * @throws IOException 
	 */
	protected void writeCatalogDescription(String catalogId) throws IOException {

		if ( catalogId != null ) {
			writeReportLine(DamConstants.Strings.CATALOG.forLocale(locale) + ": " +
					Cache.getCachedCatalogInfo(catalogId).catalogName);
		} else {
			writeReportLine(DamConstants.Strings.ALL_CATALOGS.forLocale(locale));
		}
	}
	
	protected static String getReportFilenameDateFragment() {
		return new SimpleDateFormat("yyyy.MM.dd.HH.mm").format(new Date());
	}
}

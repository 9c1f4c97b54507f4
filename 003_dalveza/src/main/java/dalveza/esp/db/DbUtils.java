/*
 * Loads SQL scripts into a StringBuffer and runs them statement by statement on a caller-supplied
 * JDBC connection. Before execution, runSQLScript calls replacePlaceholderGuids, which rewrites
 * GUID markers in the buffer itself. Statements are split at semicolons, and a `--...--` directive
 * right after a semicolon can change how the failure of that statement is handled or switch on
 * auto-commit. The caller's auto-commit setting is restored at the end of a run that finishes.
 */
package dalveza.esp.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbUtils {

    private static final Logger log = LoggerFactory.getLogger(DbUtils.class);

	static private final String GENERATE_GUID_FLAG = "${generate_guid}";

	static private final String PLACEHOLDER_GUID_START = "${placeholder_guid:";

	public static StringBuffer loadSQLScriptFromFile(File file)
    {
		// A missing file is logged and gives an empty buffer rather than an exception. The stream
		// opened here is always closed, and errors during that close are ignored.
		log.debug("Preparing to excute: " + file.getPath());

        StringBuffer sb = new StringBuffer();
		FileInputStream fis = null;
        
        try
        {
            fis = new FileInputStream(file);
			sb = loadSQLScript(fis);
        }
        catch (FileNotFoundException e)
        {
			log.error("The file '" + file.getPath() + "' for loading the sql script was not found.");
		}
        finally
        {
            if (null != fis)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                }
            }
        }
		
		return sb;
	}

	public static StringBuffer loadSQLScript(InputStream is)
    {
		StringBuffer src = new StringBuffer();
		InputStreamReader isReader = null;

        try
        {
		    // If the UTF-8 reader cannot be created, the stack trace is printed and the method
		    // falls through to the null branch, returning an empty buffer.
		    isReader = new InputStreamReader(is,"UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

		if (null != isReader)
            {
            int bite = 0;

			while (true)
            {
                try
                {
				    // Reads one character at a time until end of stream. An IOException aborts as
				    // a RuntimeException, and the stream is left for the caller to close.
				    if (-1 == (bite = isReader.read())) break;
                }
                catch (IOException ioe)
                {
                    throw new RuntimeException(ioe);
                }

                src.append((char) bite);
			}
		}
        else
        {
			log.error("The inputstream for loading the sql script was null.");
		}

		return src;
	}

	public static int runQueryReturnInteger(Connection conn, String sql) throws SQLException
	{
		// Reads column 1 of the first row, so the query must return at least one row.
		ResultSet r = conn.createStatement().executeQuery(sql);
		r.next();
		return r.getInt(1);
	}

	public static void runSQLScript(Connection conn, StringBuffer sqlScript, boolean commit, boolean ignoreExceptions) throws SQLException
	{
		
		replacePlaceholderGuids(sqlScript);

        boolean originalAutoCommit = conn.getAutoCommit();
        boolean autoCommit = originalAutoCommit;
		// Each match is the text up to and including the next semicolon, so a statement cannot
		// itself contain a semicolon. An optional `--...--` directive may follow with no gap. Text
		// after the last semicolon never matches and is not run.
		Pattern sqlPattern = Pattern.compile("([^;]*;)(--.*--)?");
        boolean lastStatementFailed = false;

		Matcher sqlMatcher = sqlPattern.matcher(sqlScript);

		while (sqlMatcher.find())
		{
			String  sqlStatementString = sqlMatcher.group(1);
            boolean continueOnFail = false;

            // a "--...--" comment right after the semicolon controls how the statement is run
            String  comment = sqlMatcher.group(2);

            if ("--continue on fail--".equals(comment))
            {
                continueOnFail = true;
            }
            else if ("--auto commit on--".equals(comment))
            {
                // Once switched on by a directive, auto-commit stays on for the rest of the
                // script.
                if (!autoCommit)
                {
                    conn.setAutoCommit(true);
                    autoCommit = true;
                }
            }
            else if ("--skip after failure--".equals(comment))
            {
                // A skipped statement leaves lastStatementFailed unchanged. So after one failure,
                // a run of consecutive `--skip after failure--` statements is skipped entirely.
                if (lastStatementFailed) continue;
            }

			// Drops the trailing semicolon captured by group 1 before execution.
			sqlStatementString = sqlStatementString.
					substring(0, sqlStatementString.length() - 1);
			Statement sqlStatement = conn.createStatement();

			if (sqlStatement != null)
			{
				try
				{
                    log.debug("Attempting to execute the following SQL:");
                    log.debug(sqlStatementString);

					sqlStatement.executeUpdate(sqlStatementString);

                    lastStatementFailed = false;
				}
				catch (SQLException e)
				{
				    log.error("SQL statement execution failed.");
                    log.error("exception message: " + e.getMessage());

                    lastStatementFailed = true;

                    // A failure stops the script only when neither the caller's ignoreExceptions
                    // flag nor the statement's `--continue on fail--` directive allows it to
                    // continue.
                    if (!(ignoreExceptions || continueOnFail))
                        throw(e);
				}
                finally
                {
                    sqlStatement.close();
                }
			}
		}
        
        // The explicit commit happens only when the caller asks for it and auto-commit is still
        // off. Statements run after a directive switched auto-commit on were already committed as
        // they ran.
        if (commit && !autoCommit)
        {
            try
            {
                conn.commit();
            }
            catch (SQLException e)
            {
                throw(e);
            }
        }
        
        if (autoCommit != originalAutoCommit)
        {
            conn.setAutoCommit(originalAutoCommit);
        }
	}

	

    public static void replacePlaceholderGuids(StringBuffer script)
    {
        int generateLoc = 0;

        // First pass: each `${generate_guid}` gets its own new uppercase random UUID. The search
        // resumes at the start of the inserted text, and since that text has no `$`, it cannot
        // match again.
        generateLoc = script.indexOf(GENERATE_GUID_FLAG, generateLoc);

        while (generateLoc >= 0)
        {
            script.replace(generateLoc, generateLoc + GENERATE_GUID_FLAG.length(), UUID.randomUUID().toString().toUpperCase());

            generateLoc = script.indexOf(GENERATE_GUID_FLAG, generateLoc);
        }

        // identical placeholders receive the same generated guid
    	Map<String,String> placeholderMap = new HashMap<String,String>();

        int placeholderStart = 0;
        int placeholderEnd   = 0;

        placeholderStart = script.indexOf(PLACEHOLDER_GUID_START, placeholderStart);

        while (placeholderStart >= 0)
        {
        	// The marker ends at the first closing brace after it. When none exists, indexOf gives
        	// -1, which is never greater than the start, so the script is rejected.
        	placeholderEnd = script.indexOf("}", placeholderStart);

        	if (placeholderEnd <= placeholderStart)
        	{
        		throw new IllegalArgumentException("Unterminated placeholder-guid marker in sql script, offset " + Integer.toString(placeholderStart));
        	}

        	// The key is the marker without its closing brace. For example,
        	// `${placeholder_guid:a}` used twice gets one GUID both times, while
        	// `${placeholder_guid:b}` gets another.
        	String placeholderGuid = script.substring(placeholderStart, placeholderEnd);
        	String newGuid = placeholderMap.get(placeholderGuid);
        	
        	if (newGuid == null)
        	{
        		newGuid = UUID.randomUUID().toString().toUpperCase();
        		placeholderMap.put(placeholderGuid, newGuid);
        	}

        	script.replace(placeholderStart, placeholderEnd + 1, newGuid);

            // The search resumes after the inserted GUID, which is 36 characters long, so the new
            // text is never scanned again.
            placeholderStart = script.indexOf(PLACEHOLDER_GUID_START, placeholderStart + newGuid.length());
        }
    }
}

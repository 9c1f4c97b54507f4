package dalveza.esp.db.sql;

import dalveza.esp.db.DbUtils;
import dalveza.esp.system.DatasourceConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SQL against a database given by connection properties, the keys of {@link DatasourceConfig}
 * ({@code db.driver}, {@code db.url}, {@code db.user}, {@code db.password}); a key the properties lack
 * takes the configured server database's value.
 * <p>
 * A script is a series of statements each ending in {@code ;}, run by
 * {@link DbUtils#runSQLScript(Connection, StringBuffer, boolean, boolean)} in one transaction (a
 * {@code --auto commit on--} comment after a statement switches to auto-commit, {@code --continue on fail--}
 * lets that statement fail); on a failure that stops the script the transaction is rolled back.
 */
public class SQLRunner
{
    private static final Logger log = LoggerFactory.getLogger(SQLRunner.class);

    private SQLRunner()
    {
    }

    /**
     * Runs the script of the file (UTF-8) and commits it; the first failing statement stops it.
     */
    public static void execute(Map<?, ?> connectionProperties, File sqlFile) throws SQLException
    {
        if (!sqlFile.isFile())
        {
            throw new SQLException("The SQL file " + sqlFile.getAbsolutePath() + " cannot be read.");
        }
        execute(connectionProperties, DbUtils.loadSQLScriptFromFile(sqlFile), true, false);
    }

    /**
     * @param commit           whether the work is committed at the end (else it is rolled back)
     * @param ignoreExceptions whether a failing statement is only logged and the script goes on
     */
    public static void execute(Map<?, ?> connectionProperties, String sql, boolean commit, boolean ignoreExceptions)
        throws SQLException
    {
        execute(connectionProperties, new StringBuffer(sql), commit, ignoreExceptions);
    }

    /**
     * @return the first column of the first row of the query's result, as an int
     */
    public static int executeQueryReturnInt(Map<?, ?> connectionProperties, String sql) throws SQLException
    {
        try (Connection connection = connect(connectionProperties))
        {
            return DbUtils.runQueryReturnInteger(connection, sql);
        }
    }

    private static void execute(Map<?, ?> connectionProperties, StringBuffer script, boolean commit, boolean ignoreExceptions)
        throws SQLException
    {
        try (Connection connection = connect(connectionProperties))
        {
            connection.setAutoCommit(false);
            try
            {
                DbUtils.runSQLScript(connection, script, commit, ignoreExceptions);
            }
            finally
            {
                // undoes what is not committed by now: all of a stopped script, or the work when commit is false
                if (!connection.getAutoCommit())
                {
                    connection.rollback();
                }
            }
        }
    }

    private static Connection connect(Map<?, ?> connectionProperties) throws SQLException
    {
        String driver = value(connectionProperties, DatasourceConfig.DRIVER_KEY, DatasourceConfig.getDriver());
        String url = value(connectionProperties, DatasourceConfig.URL_KEY, DatasourceConfig.getConnectionUrl());
        try
        {
            Class.forName(driver);
        }
        catch (ClassNotFoundException e)
        {
            throw new SQLException("The JDBC driver " + driver + " is not available.", e);
        }
        log.debug("Connecting to " + url);
        return DriverManager.getConnection(url,
                                           value(connectionProperties, DatasourceConfig.USER_KEY, DatasourceConfig.getUserName()),
                                           value(connectionProperties, DatasourceConfig.PASSWORD_KEY, DatasourceConfig.getPassword()));
    }

    private static String value(Map<?, ?> connectionProperties, String key, String configured)
    {
        Object value = null == connectionProperties ? null : connectionProperties.get(key);
        return null == value ? configured : value.toString();
    }
}

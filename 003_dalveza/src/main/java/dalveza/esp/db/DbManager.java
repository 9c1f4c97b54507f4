/*
 * Holds one JDBC connection, opened from DatasourceConfig when the object is created, and runs
 * parameterised queries on it. Each row comes back as a map from column name to string value. The
 * credential check and the administrator email lookup are built on executeQuery. Callers must call
 * cleanup to close the connection.
 */
package dalveza.esp.db;

import dalveza.esp.system.DatasourceConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbManager
{
    /**
     * Owned by this object from construction until cleanup; every query runs on it.
     */
    private Connection connection;

    public DbManager() throws ClassNotFoundException, SQLException
    {
        // Loads the configured driver class before asking DriverManager for a connection; a
        // missing driver surfaces as ClassNotFoundException from the constructor.
        Class.forName(DatasourceConfig.getDriver());
        connection = DriverManager.getConnection(
                DatasourceConfig.getConnectionUrl()
        ,       DatasourceConfig.getUserName()
        ,       DatasourceConfig.getPassword()
        );
    }

    public void cleanup() throws SQLException
    {
        if (connection != null)
        {
            connection.close();
        }
    }

    public List<Map<String, String>> executeQuery(String sql, int[] types, Object values[]) throws SQLException
    {
        List<Map<String, String>>   retVal = new ArrayList<Map<String, String>>(89);
        Map<String, String>         row;
        PreparedStatement           statement;
        ResultSet                   resultSet;
        ResultSetMetaData           metadata;

        statement = connection.prepareStatement(sql);

        try
        {
            // values sets the parameter count, and types must have at least as many entries. JDBC
            // parameters are 1-based, hence i + 1.
            for (int i = 0; i < values.length; i++)
            {
                statement.setObject(i + 1, values[i], types[i]);
            }

            resultSet = statement.executeQuery();

            try
            {
                metadata = resultSet.getMetaData();

                while (resultSet.next())
                {
                    int columnCount = metadata.getColumnCount();

                    // Every value is read as a string. Two columns with the same name share one
                    // key, and the later column's value wins.
                    row = new HashMap<String, String>(columnCount);

                    for (int i = 0; i < columnCount; i++)
                    {
                        row.put(metadata.getColumnName(i + 1), resultSet.getString(i + 1));
                    }

                    retVal.add(row);
                }
            }
            finally
            {
                // The result set and the statement are closed in nested finally blocks, so both
                // are released even when binding or reading throws.
                resultSet.close();
            }
        }
        finally
        {
            statement.close();
        }

        return retVal;
    }


    /**
     * Returns -1 if the credentials do not match, 0 if they match but the user
     * is not an administrator, 1 if the user is an authenticated administrator.
     */
    public int checkAdminCreds(String userName, String passwordHash)
    {
        int                       retVal = -1;
        List<Map<String, String>> result;

        // The name is lowercased to match the SQL's lower(...) comparison. A null name stays null,
        // and since comparing to NULL matches no row, the result is -1.
        userName = (userName != null) ? userName.toLowerCase() : null;

        try
        {

            try
            {
                // Any exception from the current table, such as a missing table, leads to a retry
                // against the older table. If that also fails, the outer catch returns -1.
                result = executeQuery(
                        "SELECT * FROM authentication_identity WHERE lower(identity)=? AND credential=?",
                        new int[]{Types.VARCHAR, Types.VARCHAR},
                        new String[]{userName, passwordHash}
                );
            }
            catch (Exception e)
            {
                // fall back to the older schema
                result = executeQuery(
                        "SELECT * FROM authIdentity WHERE lower(ident)=? AND credential=?",
                        new int[]{Types.VARCHAR, Types.VARCHAR},
                        new String[]{userName, passwordHash}
                );
            }


        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
            return retVal;
        }

        // Exactly one matching row counts as a match. No rows or several rows both give -1.
        if (result.size() == 1)
        {
            retVal = 0;

            // Only the lowercased name "administrator" passes, so a valid login under any other
            // name returns 0.
            if (!checkAdminPermissions(userName))
            {
                return retVal;
            }

        } else
        {
            return retVal;
        }

        return 1;
    }

    public String getAdministratorEmailAddress()
    {
        String email = null;
        try
        {
            // The result is null unless exactly one user named "administrator" exists; query
            // errors are printed and also give null.
            List<Map<String, String>> result = executeQuery("SELECT email FROM public.user WHERE shortname=?",
                    new int[]{Types.VARCHAR},
                    new String[]{"administrator"});

            if (1 == result.size())
            {
                email = result.get(0).get("email");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }

        return email;
    }


    private boolean checkAdminPermissions(String userName)
    {
        return ("administrator".equals(userName) ? true : false);
    }
}

/*
 * Restores Elasticsearch heap sizes saved in a backup file into the current Elasticsearch startup
 * configuration. execute reads the backup and takes the first min and max memory lines, whose
 * format depends on the platform. Each value is validated by getValue, and the min is capped to
 * the max. The matching lines in the live config are then rewritten while all other lines are
 * copied unchanged. getEsConfigBackup and getEsConfig choose the platform-specific paths, and the
 * backup is deleted once processing finishes.
 */
package dalveza.esp.admin.command;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.util.OSUtils;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class PreserveElasticSearchSettingsCommand implements Command
{
    private static final String ES_CONFIG_FILE_MAC = "elasticsearch.in.sh";
    private static final String ES_CONFIG_FILE_WIN = "service.bat";
    private static final String ES_CONFIG_FILE_WIN_BACKUP = "esmem.bak";
    /**
     * Used whenever a value is missing, unparsable or out of range; when both results equal these
     * defaults, the config file is left untouched.
     */
    private static final String DEFAULT_ES_MIN_MEM = "4g";
    private static final String DEFAULT_ES_MAX_MEM = "4g";
    /**
     * Together with the minimum below, this bounds accepted values to 4 through 32 GB, or 4096
     * through 32768 MB.
     */
    private static final int ES_MAX_MEM_GB_MAX = 32;
    private static final int ES_MIN_MEM_GB_MIN = 4;
    private static final String ES_MIN_MEM_REGEX_MAC = "^\\s*ES_MIN_MEM=\\S*";
    private static final String ES_MAX_MEM_REGEX_MAC = "^\\s*ES_MAX_MEM=\\S*";
    /**
     * Windows backup lines hold the value as exactly four hex digits, so at most 0xFFFF can match.
     */
    private static final String ES_MIN_MEM_REGEX_WIN = "^\\s*JvmMs\\s*REG_DWORD\\s*0x[0-9a-fA-F]{4}\\s*";
    private static final String ES_MAX_MEM_REGEX_WIN = "^\\s*JvmMx\\s*REG_DWORD\\s*0x[0-9a-fA-F]{4}\\s*";
    /**
     * Windows replaces matching lines in service.bat, whose format differs from the backup's
     * registry-style lines.
     */
    private static final String ES_SERVICE_BAT_MIN_MEM_REGEX_WIN = "^if \"%ES_MIN_MEM%\" == \"\" set\\s*ES_MIN_MEM=.*";
    private static final String ES_SERVICE_BAT_MAX_MEM_REGEX_WIN = "^if \"%ES_MAX_MEM%\" == \"\" set\\s*ES_MAX_MEM=.*";
    private static final String BACKUP_PATH_MAC = "/Users/Shared/portfolio server files";

    @Override
    public boolean execute(Context context) throws Exception
    {
        // Without a backup nothing is read or written, and the command returns false.
        Path esConfigBackup = getEsConfigBackup();

        if (!esConfigBackup.toFile().exists())
        {
            System.out.println("No ES backup settings to restore.");
            return false;
        }

        String valueMin = DEFAULT_ES_MIN_MEM;
        String valueMax = DEFAULT_ES_MAX_MEM;
        boolean foundMin = false;
        boolean foundMax = false;
        Pattern minMemoryRegex = OSUtils.isWin() ? Pattern.compile(ES_MIN_MEM_REGEX_WIN) : Pattern.compile(ES_MIN_MEM_REGEX_MAC);
        Pattern maxMemoryRegex = OSUtils.isWin() ? Pattern.compile(ES_MAX_MEM_REGEX_WIN) : Pattern.compile(ES_MAX_MEM_REGEX_MAC);

        List<String> lines = Files.readAllLines(esConfigBackup, Charset.forName("UTF-8"));
        if (null != lines)
        {
            for (String l : lines)
            {
                // String.matches requires the whole line to match. Only the first matching line
                // sets each value; later matches are ignored.
                if (!foundMin && l.matches(minMemoryRegex.pattern()))
                {
                    valueMin = getValue(l, DEFAULT_ES_MIN_MEM);
                    System.out.println("Found min value: " + valueMin);
                    foundMin = true;
                }

                if (!foundMax && l.matches(maxMemoryRegex.pattern()))
                {
                    valueMax = getValue(l, DEFAULT_ES_MAX_MEM);
                    System.out.println("Found max value: " + valueMax);
                    foundMax = true;
                }
            }
        }

        // The last character, the unit, is dropped before comparing. Example: min "8g" and max
        // "6g" give 8 > 6, so min becomes "6g".
        if (Integer.parseInt(valueMin.substring(0, valueMin.length() - 1)) > Integer.parseInt(valueMax.substring(0, valueMax.length() - 1)))
        {
            valueMin = valueMax;
        }

        foundMin = false;
        foundMax = false;

        Path esConfig = getEsConfig();
        lines = Files.readAllLines(esConfig, Charset.forName("UTF-8"));

        // When both values are still the defaults, the config is not rewritten, but the backup is
        // still deleted below.
        if (!valueMin.equals(DEFAULT_ES_MIN_MEM) || !valueMax.equals(DEFAULT_ES_MAX_MEM))
        {
            System.out.println("Updating ES memory settings: " + valueMin + ", " + valueMax);
            List<String> output = new ArrayList<>();
            if (null != lines)
            {
                // The backup was read with the registry-style patterns, so on Windows the patterns
                // are switched to the service.bat lines before rewriting.
                if (OSUtils.isWin())
                {
                    minMemoryRegex = Pattern.compile(ES_SERVICE_BAT_MIN_MEM_REGEX_WIN, Pattern.DOTALL);
                    maxMemoryRegex = Pattern.compile(ES_SERVICE_BAT_MAX_MEM_REGEX_WIN, Pattern.DOTALL);
                }

                for (String l : lines)
                {
                    // The min test comes first, so a line matching both patterns is replaced only
                    // as the min setting.
                    if (!foundMin && l.matches(minMemoryRegex.pattern()))
                    {
                        System.out.println("Matched min setting in output file.");
                        if (OSUtils.isWin())
                        {
                            output.add("if \"%ES_MIN_MEM%\" == \"\" set ES_MIN_MEM=" + valueMin);
                        }
                        else
                        {
                            // Everything up to the last '=' is kept. Example: "  ES_MIN_MEM=2g"
                            // becomes "  ES_MIN_MEM=8g" when valueMin is "8g".
                            output.add(l.substring(0, l.lastIndexOf("=")) + "=" + valueMin);
                        }
                        foundMin = true;
                    }
                    else if (!foundMax && l.matches(maxMemoryRegex.pattern()))
                    {
                        System.out.println("Matched max setting in output file.");
                        if (OSUtils.isWin())
                        {
                            output.add("if \"%ES_MAX_MEM%\" == \"\" set ES_MAX_MEM=" + valueMax);
                        }
                        else
                        {
                            output.add(l.substring(0, l.lastIndexOf("=")) + "=" + valueMax);
                        }
                        foundMax = true;
                    }
                    else
                    {
                        output.add(l);
                    }
                }
            }
            // The whole file is overwritten with the copied and replaced lines, in their original
            // order.
            Files.write(getEsConfig(), output, Charset.forName("UTF-8"));
        }

        // Deleting the backup means a second run reports that there is nothing to restore.
        if (esConfigBackup.toFile().exists())
        {
            esConfigBackup.toFile().delete();
        }

        return false;
    }

    /**
     * Windows values are megabytes in hex after the last "0x". 0x2000 is 8192, and 8192 % 1024 ==
     * 0, so the result is "8g"; 0x1300 is 4864, so the result is "4864m". Elsewhere the text after
     * the last '=' is trimmed and kept as written, including the case of its suffix, when within
     * range. Example: "16g" stays "16g", while "2g" or "512m" yield the default. Any other suffix
     * also gives the default.
     */
    private static final String getValue(String line, String defaultValue)
    {
        String s = null;
        String result = null;
        if (OSUtils.isWin())
        {
            if(-1 < line.lastIndexOf("0x"))
            {
                s = line.substring(line.lastIndexOf("0x") + 2);
            }

            if (null != s)
            {
                s = s.trim();
                try
                {
                    int i = Integer.parseInt(s, 16);
                    // Values below 4096 or above 32768 fall back to the default before any unit
                    // conversion.
                    if (ES_MIN_MEM_GB_MIN * 1024 > i || ES_MAX_MEM_GB_MAX * 1024 < i) {
                        System.out.println("Using default value, specified value is outside of the range of acceptable values: " + i);
                        result = defaultValue;
                    }
                    else if (i % 1024 == 0)
                    {
                        result = String.valueOf(i / 1024) + "g";
                    }
                    else
                    {
                        result = String.valueOf(i) + "m";
                    }
                }
                catch (NumberFormatException e)
                {
                    System.out.println("Error parsing value: " + s + ", using default instead: " + defaultValue);
                    result = defaultValue;
                }
            }
            else
            {
                result = defaultValue;
            }
        }
        else
        {
            s = line.substring(line.lastIndexOf("=") + 1);
            if (null != s)
            {
                s = s.trim();
                if (s.endsWith("g") || s.endsWith("G"))
                {
                    try
                    {
                        int i = Integer.parseInt(s.substring(0, s.length() - 1));
                        if (ES_MIN_MEM_GB_MIN <= i && ES_MAX_MEM_GB_MAX >= i)
                        {
                            result = s;
                        }
                        else
                        {
                            System.out.println("Using default value, specified value is outside of the range of acceptable values: " + s);
                            result = defaultValue;
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("Error parsing value: " + s + ", using default instead: " + defaultValue);
                        result = defaultValue;
                    }
                }
                else if (s.endsWith("m") || s.endsWith("M"))
                {
                    try
                    {
                        int i = Integer.parseInt(s.substring(0, s.length() - 1));
                        if (ES_MIN_MEM_GB_MIN * 1024 <= i && ES_MAX_MEM_GB_MAX * 1024 >= i)
                        {
                            result = s;
                        }
                        else
                        {
                            System.out.println("Using default value, specified value is outside of the range of acceptable values: " + s);
                            result = defaultValue;
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("Error parsing value: " + s + ", using default instead: " + defaultValue);
                        result = defaultValue;
                    }
                }
                else
                {
                    result = defaultValue;
                }
            }
        }

        return result;
    }

    /**
     * On Windows the backup lives in the directory named by the TEMP variable; otherwise it is
     * under the fixed shared folder.
     */
    private static final Path getEsConfigBackup()
    {
        Path result = null;

        if (OSUtils.isWin())
        {
            result = Paths.get(System.getenv("TEMP"), ES_CONFIG_FILE_WIN_BACKUP);
        }
        else
        {
            result = Paths.get(BACKUP_PATH_MAC, ES_CONFIG_FILE_MAC);
        }

        return result;
    }

    /**
     * The live config is resolved under the server home's applications/elasticsearch/bin
     * directory, with the file name chosen by platform.
     */
    private static final Path getEsConfig()
    {
        Path result = null;
        Path configDir = Paths.get(Manifest.getServerHome().getPath(), "applications", "elasticsearch", "bin");
        if (OSUtils.isWin())
        {
            result = configDir.resolve(ES_CONFIG_FILE_WIN);
        }
        else
        {
            result = configDir.resolve(ES_CONFIG_FILE_MAC);
        }

        return result;
    }
}

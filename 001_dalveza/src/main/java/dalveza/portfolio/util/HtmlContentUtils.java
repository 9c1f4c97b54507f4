package dalveza.portfolio.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Writes out HTML pages kept as class-path resources, with tokens filled in.
 */
public class HtmlContentUtils
{
    private static final Pattern TOKEN = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * Writes the resource (UTF-8, found relative to the class as by Class.getResourceAsStream)
     * to the writer, with every {@code ${KEY}} for a key of the map replaced by its value.
     * Other {@code ${...}} text is left as it is.
     *
     * @throws FileNotFoundException if there is no such resource
     */
    public static void writeOutResourceAndReplaceTokens(Writer writer, Class<?> clazz, String resource,
            Map<String, String> replacements) throws IOException
    {
        String content;
        try (InputStream in = clazz.getResourceAsStream(resource))
        {
            if (in == null)
            {
                throw new FileNotFoundException("No resource " + resource + " beside " + clazz.getName());
            }
            content = IOUtils.toString(in, StandardCharsets.UTF_8);
        }

        // one pass, so that text a value brings in is not taken for a token
        StringBuffer result = new StringBuffer();
        Matcher m = TOKEN.matcher(content);
        while (m.find())
        {
            String value = (replacements == null || !replacements.containsKey(m.group(1))) ? m.group() : replacements.get(m.group(1));
            m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(result);
        writer.write(result.toString());
        writer.flush();
    }
}

/*
 * Builds per-site custom CSS by turning a site's "colors" JSON into SCSS variable declarations and
 * compiling them with the sassc executable. createCustomCssForSite reads the colors property,
 * colorPropertiesToScss checks each value and orders the declarations against the default color
 * keys loaded once from default-colors.scss, and makeCustomCss writes the result as _colors.scss
 * beside custom.scss in a fresh per-request folder, runs sassc and collects its output. The
 * returned map holds the main CSS under "root" and, when a pdf.js template exists and compiles, a
 * second stylesheet under "pdf.js". The per-request folder is deleted whether or not compilation
 * succeeds.
 */
package dalveza.portfolio.server.netpublish;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.util.FileUtils;
import dalveza.esp.util.OSUtils;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Customization {
    private static final Logger log = LoggerFactory.getLogger(Customization.class);
    
    /**
     * Keys of the map returned by createCustomCssForSite and makeCustomCss.
     */
    public static final String KEY_CUSTOM_CSS_ROOT = "root";
    public static final String KEY_CUSTOM_CSS_PDFJS = "pdf.js";
    
    /**
     * Compiles the given SCSS variables into CSS inside a folder named by a random UUID, so
     * concurrent requests never share files; a failure of the main compile throws, while a failure
     * of the pdf.js compile only leaves that key out of the result.
     */
    private static Map<String, String> makeCustomCss(String scssProperties) throws Exception {
        // Create a work area for this request only.
        File requestSandbox = new File(GlobalSettingsManager.getWorkFolder(true) + File.separator + UUID.randomUUID().toString());
        if (!requestSandbox.mkdir()) {
            throw new DamEspException(FaultCode.UnexpectedError, "unable to create work folder");
        }
        
        Map<String, String> result = new HashMap<>();
        
        try {
            // Create the custom.scss file into the work area.
            // This looks for a custom.scss located in the right place on the disk, but if none
            // is found, then make sure we create one from the resource that comes with the app.
            String kCustomScssName = "custom.scss";
            File customScssWorking = new File(requestSandbox, kCustomScssName);
            
            File customScssTemplateOnDisk = new File(Manifest.getApplicationsDirectory(), "netpublish" + File.separator + "custom.scss");
            if (customScssTemplateOnDisk.exists()) {
                // Files.copy refuses an existing target, which holds here because the sandbox was
                // just created empty.
                Files.copy(customScssTemplateOnDisk.toPath(), customScssWorking.toPath());
            }
            else {
                // The bundled custom.scss is looked up relative to this class's package when the
                // applications directory has no copy of its own.
                try (InputStream in = Customization.class.getResourceAsStream(kCustomScssName)) {
                    Files.copy(in, customScssWorking.toPath());
                }
            }
    
            // Create the _colors.scss file into the work area.
            File colors = new File(requestSandbox, "_colors.scss");
            // CREATE_NEW makes the write fail rather than overwrite if _colors.scss already
            // exists.
            Files.write(colors.toPath(), scssProperties.getBytes("UTF-8"), StandardOpenOption.CREATE_NEW);
    
            // Run the SCSS compiler (sassc) to create custom css.
            List<String> command = new ArrayList<>();
            command.add(getSasscPath());
            command.add(customScssWorking.getAbsolutePath());
    
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // sassc prints the compiled CSS to its output stream, so the captured bytes become the
            // stylesheet on success and the error text on failure.
            int sasscResult = ProcessUtilities.invokeProcessAndReadOutputToStream(command, out, -1);
            
            String sasscOutput = out.toString("UTF-8");
            if (sasscResult != 0) {
                String message = "sassc returned code " + sasscResult + ", output:" + sasscOutput;
                throw new DamEspException(FaultCode.UnexpectedError, message);
            }
            
            result.put(KEY_CUSTOM_CSS_ROOT, sasscOutput);
            
            // If there's a customization file for pdf.js, process it as well.
            File customPdfJsScssTemplate = new File(Manifest.getApplicationsDirectory(), "netpublish" + File.separator 
                    + "lib" + File.separator + "netpublish-basic" + File.separator + "dist" + File.separator 
                    + "lib" + File.separator + "pdf.js" + File.separator + "web" + File.separator 
                    + "dalveza.scss");
            if (customPdfJsScssTemplate.exists()) {
                // The working file keeps the template's own name, dalveza.scss, next to
                // _colors.scss in the same sandbox.
                customScssWorking = new File(requestSandbox, customPdfJsScssTemplate.getName());
                Files.copy(customPdfJsScssTemplate.toPath(), customScssWorking.toPath());
                
                // Run the SCSS compiler (sassc) to create custom css for pdf.js.
                command.clear();
                command.add(getSasscPath());
                command.add(customScssWorking.getAbsolutePath());
        
                out = new ByteArrayOutputStream();
                sasscResult = ProcessUtilities.invokeProcessAndReadOutputToStream(command, out, -1);
                
                sasscOutput = out.toString("UTF-8");
                // Unlike the root stylesheet, an error here is logged and skipped so the site
                // still gets its main CSS.
                if (sasscResult != 0) {
                    String message = "Error processing pdf.js customization file. sassc returned code " + sasscResult + ", output:" + sasscOutput;
                    log.error(message);
                }
                else {
                    result.put(KEY_CUSTOM_CSS_PDFJS, sasscOutput);
                }
            }
        }
        finally {
            // Runs on both success and exception, so no sandbox folders are left behind.
            FileUtils.deleteFolderStructure(requestSandbox);
        }
        
        return result;
    }
    
    /**
     * Matches declaration lines such as "$primary: #336699; // main" with group 1 "primary" and
     * group 2 "#336699"; it must be declared before defaultColors so it is set when the static
     * initializer calls readDefaultColors.
     */
    private static Pattern colorPattern = Pattern.compile("^\\s*\\$(\\S*)\\s*:\\s*(.+);.*");
    /**
     * Reads the bundled defaults into a JSON object; any read error is logged and whatever was
     * parsed so far, possibly nothing, is returned.
     */
    private static JSONObject readDefaultColors() {
        JSONObject result = new JSONObject();
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    SiteManager.class.getResourceAsStream("default-colors.scss"), "UTF-8"))) {
                
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = colorPattern.matcher(line);
                    if (m.matches()) {
                        result.put(m.group(1), m.group(2));
                    }
                }
            }
        }
        catch (Exception e) {
            log.error("unable to get default colors", e);
        }
        
        return result;
    }
    
    public static final JSONObject defaultColors = readDefaultColors();
    
    public static JSONObject getDefaultColors() throws Exception {
        // Returns a copy made through a string round trip so callers cannot change the shared
        // defaults.
        return new JSONObject(defaultColors.toString());
    }
    
    public static Map<String, String> createCustomCssForSite(NetPublishSite site) throws Exception {
        Map<String, String> result = new HashMap<>();
        // Sites without a "colors" property get an empty map and no compilation is run.
        String colorProperties = (String) site.getSiteProperties().get("colors");
        if (colorProperties != null) {
            String scss = colorPropertiesToScss(colorProperties);
            result = makeCustomCss(scss);
        }
        
        return result;
    }
    
    private static void writeEntry(Writer writer, String key, String value) throws Exception {
        // Produces one declaration per line, e.g. key "primary" and value "#fff" give
        // "$primary:#fff;".
        writer.write("$" + key + ":" + value + ";\n");
    }
    
    // A value must stay within its own "$key:value;" declaration.
    private static boolean isSingleScssValue(String value) {
        // Rejects characters that could end the declaration or open a block, e.g. "red;}body{x:y"
        // fails on the first ';'.
        for (char c : value.toCharArray()) {
            if (c == ';' || c == '{' || c == '}' || c == '\n' || c == '\r' || c == '\f') {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Only keys present in the defaults are emitted, so extra keys in the site JSON are ignored
     * and missing ones fall back to their default value.
     */
    private static String colorPropertiesToScss(String colorProperties) throws Exception {
        // Make a CSS entry for each color that's represented in the color JSON.
        CharArrayWriter writer = new CharArrayWriter();
        JSONObject properties = new JSONObject(colorProperties);
        
        // Iterate through all defined color keys--those are the ones to be used.
        Iterator<?> keys = defaultColors.keys();
        Map<String, String> variableValues = new HashMap<>();
        Set<String> keysWritten = new HashSet<>();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            // optString with a null fallback yields null when the site JSON lacks the key.
            String value = properties.optString(key, null);
            if (value != null && !isSingleScssValue(value)) {
                throw new DamEspException(FaultCode.UnexpectedError, "invalid value for color " + key);
            }
            
            // If a value is not provided, write the default value.  If there's no
            // default as well, ignore the entry.
            if (value == null) {
                value = defaultColors.getString(key);
            }
            
            if (value == null) {
                continue;
            }
            
            // A value starting with "$" refers to another color variable, so it is held back until
            // that variable has been written; SCSS needs a variable declared before use.
            if (value.startsWith("$")) {
                // Maps key -> name of variable, which is the rest of the value string, without the $.
                variableValues.put(key, value.substring(1));
            }
            else {
                keysWritten.add(key);
                writeEntry(writer, key, value);
            }
        }
        
        // Now write out one reference variable at a time.
        while (true) {
            Set<String> newKeysToWrite = new HashSet<>();
            Iterator<Map.Entry<String, String>> entries = variableValues.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                if (keysWritten.contains(entry.getValue())) {
                    newKeysToWrite.add(entry.getKey());
                }
            }
            
            // Terminate when there are nothing else left that can be written.
            if (newKeysToWrite.isEmpty()) {
                break;
            }
            
            for (String key : newKeysToWrite) {
                keysWritten.add(key);
                
                String value = variableValues.remove(key);
                writeEntry(writer, key, "$" + value);
            }
        }
        
        return writer.toString();
    }
    
    /**
     * The executable name gets ".exe" on Windows only.
     */
    private static final String SASSC_EXE = OSUtils.isWin() ? "sassc.exe" : "sassc";
    private static String getSasscPath() {
        // sassc is expected in the bin folder under the applications directory.
        return new File(Manifest.getApplicationsDirectory(), "bin" + File.separator + SASSC_EXE).getAbsolutePath();
    }
}

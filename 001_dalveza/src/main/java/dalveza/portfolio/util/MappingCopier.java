/*
 * Command-line tool that reads a JSON document from standard input and treats its first top-level
 * key as an index name. It writes each entry of that index's "mappings" object to its own file,
 * named after the type with a "-mapping.json" suffix. Each file holds an object whose single key
 * is that type.
 */
package dalveza.portfolio.util;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.codehaus.jettison.json.JSONObject;

public class MappingCopier {
  public static final String kType_Asset = "asset";
  
  public static void main(String[] args) throws Exception {
    // Input is capped at a fixed 5 MB buffer, and the read loop stops once it is full, so any
    // longer input is cut off and will likely fail to parse.
    byte[] buffer = new byte[5*1024*1024];
    int bufSize = 0;
    while (bufSize < buffer.length) {
      int nbytes = System.in.read(buffer, bufSize, 
          buffer.length - bufSize);
      if (nbytes <= 0)
        break;
      bufSize += nbytes;
    }
    JSONObject topLevel = new JSONObject(new String(buffer, 0, bufSize, "UTF-8"));
    // Only whichever key the iterator yields first is used; any other top-level keys are ignored.
    String index = topLevel.keys().next().toString();
    
    JSONObject mappings = topLevel.getJSONObject(index).getJSONObject("mappings");
    for (Iterator<?> keyIterator = mappings.keys(); keyIterator.hasNext(); ) {
      String key = keyIterator.next().toString();
      writeMapping(key, mappings.getJSONObject(key));
    }
  }

  private static void writeMapping(String type, JSONObject properties) throws Exception {
    JSONObject mapping = new JSONObject();
    mapping.put(type, properties);
    // Files go to the current working directory, and an existing file of the same name is
    // overwritten.
    try (OutputStream os = new FileOutputStream(type + "-mapping.json")) {
      os.write(mapping.toString().getBytes("UTF-8"));
    }
  }
}

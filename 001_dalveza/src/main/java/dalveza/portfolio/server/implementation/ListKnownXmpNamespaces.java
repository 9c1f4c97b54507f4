/*
 * Returns a fixed table of XMP namespace URIs and prefixes as NamespaceDefinition objects, after
 * an administrator check on the session. Nothing is read from the database or cached: each call
 * builds new objects in the table's order, so changing the listed namespaces means editing
 * KNOWN_NAMESPACES alone.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the preloaded XMP namespaces: the schemas of the XMP specification and the IPTC, PLUS and Metadata Working
 * Group schemas that XMP toolkits register by default, with their preferred prefixes. Custom namespaces are listed
 * by GetCustomXmpNamespaceDefinitions.
 */
public class ListKnownXmpNamespaces implements Invocable<List<NamespaceDefinition>> {

    /**
     * Logs only the fact that the method was called, at debug level, not the session id.
     */
    private static final Logger log = LoggerFactory.getLogger(ListKnownXmpNamespaces.class);

    /** namespace URI, preferred prefix */
    private static final String[][] KNOWN_NAMESPACES = {
        { "http://purl.org/dc/elements/1.1/", "dc" },
        { "http://ns.adobe.com/xap/1.0/", "xmp" },
        { "http://ns.adobe.com/xap/1.0/rights/", "xmpRights" },
        { "http://ns.adobe.com/xap/1.0/mm/", "xmpMM" },
        { "http://ns.adobe.com/xap/1.0/bj/", "xmpBJ" },
        { "http://ns.adobe.com/xmp/note/", "xmpNote" },
        { "http://ns.adobe.com/xap/1.0/t/", "xmpT" },
        { "http://ns.adobe.com/xap/1.0/t/pg/", "xmpTPg" },
        { "http://ns.adobe.com/xap/1.0/g/", "xmpG" },
        { "http://ns.adobe.com/xap/1.0/g/img/", "xmpGImg" },
        { "http://ns.adobe.com/xmp/1.0/DynamicMedia/", "xmpDM" },
        { "http://ns.adobe.com/xmp/Identifier/qual/1.0/", "xmpidq" },
        { "http://ns.adobe.com/xap/1.0/sType/Dimensions#", "stDim" },
        { "http://ns.adobe.com/xap/1.0/sType/Font#", "stFnt" },
        { "http://ns.adobe.com/xap/1.0/sType/ResourceEvent#", "stEvt" },
        { "http://ns.adobe.com/xap/1.0/sType/ResourceRef#", "stRef" },
        { "http://ns.adobe.com/xap/1.0/sType/Version#", "stVer" },
        { "http://ns.adobe.com/xap/1.0/sType/Job#", "stJob" },
        { "http://ns.adobe.com/xap/1.0/sType/ManifestItem#", "stMfs" },
        { "http://ns.adobe.com/xmp/sType/Area#", "stArea" },
        { "http://ns.adobe.com/pdf/1.3/", "pdf" },
        { "http://ns.adobe.com/pdfx/1.3/", "pdfx" },
        { "http://www.npes.org/pdfx/ns/id/", "pdfxid" },
        { "http://www.aiim.org/pdfa/ns/id/", "pdfaid" },
        { "http://www.aiim.org/pdfa/ns/extension/", "pdfaExtension" },
        { "http://www.aiim.org/pdfa/ns/schema#", "pdfaSchema" },
        { "http://www.aiim.org/pdfa/ns/property#", "pdfaProperty" },
        { "http://www.aiim.org/pdfa/ns/type#", "pdfaType" },
        { "http://www.aiim.org/pdfa/ns/field#", "pdfaField" },
        { "http://ns.adobe.com/photoshop/1.0/", "photoshop" },
        { "http://ns.adobe.com/album/1.0/", "album" },
        { "http://ns.adobe.com/tiff/1.0/", "tiff" },
        { "http://ns.adobe.com/exif/1.0/", "exif" },
        { "http://cipa.jp/exif/1.0/", "exifEX" },
        { "http://ns.adobe.com/exif/1.0/aux/", "aux" },
        { "http://ns.adobe.com/camera-raw-settings/1.0/", "crs" },
        { "http://ns.adobe.com/png/1.0/", "png" },
        { "http://ns.adobe.com/jpeg/1.0/", "jpeg" },
        { "http://ns.adobe.com/jp2k/1.0/", "jp2k" },
        { "http://ns.adobe.com/StockPhoto/1.0/", "bmsp" },
        { "http://ns.adobe.com/creatorAtom/1.0/", "creatorAtom" },
        { "http://ns.adobe.com/asf/1.0/", "asf" },
        { "http://ns.adobe.com/xmp/wav/1.0/", "wav" },
        { "http://ns.adobe.com/bwf/bext/1.0/", "bext" },
        { "http://ns.adobe.com/riff/info/", "riffinfo" },
        { "http://ns.adobe.com/xmp/1.0/Script/", "xmpScript" },
        { "http://ns.adobe.com/TransformXMP/", "txmp" },
        { "http://ns.adobe.com/swf/1.0/", "swf" },
        { "http://ns.adobe.com/DICOM/", "DICOM" },
        { "http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/", "Iptc4xmpCore" },
        { "http://iptc.org/std/Iptc4xmpExt/2008-02-29/", "Iptc4xmpExt" },
        { "http://ns.useplus.org/ldf/xmp/1.0/", "plus" },
        { "http://www.metadataworkinggroup.com/schemas/regions/", "mwg-rs" },
        { "http://www.metadataworkinggroup.com/schemas/keywords/", "mwg-kw" },
        { "http://www.metadataworkinggroup.com/schemas/collections/", "mwg-coll" },
    };

    /**
     * Used only for the administrator check; the list itself does not depend on the caller.
     */
    private String sessionId;

    public ListKnownXmpNamespaces(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public List<NamespaceDefinition> invoke() throws DamEspException {
        log.debug("ListKnownXmpNamespaces invoked");
        // The check runs before any object is built, so if it throws, the caller gets no partial
        // list.
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        // A new ArrayList is made on each call, so a caller that adds or removes entries does not
        // affect later calls or the static table.
        List<NamespaceDefinition> result = new ArrayList<>();
        // Each row must hold the URI at index 0 and the prefix at index 1; a row with fewer than
        // two elements would throw ArrayIndexOutOfBoundsException here.
        for (String[] known : KNOWN_NAMESPACES) {
            // A fresh definition is made per row; only the namespace and the preferred
            // abbreviation are set, and every other property keeps the defaults of
            // NamespaceDefinition.
            NamespaceDefinition def = new NamespaceDefinition();
            def.setNamespace(known[0]);
            def.setPreferredAbbreviation(known[1]);
            result.add(def);
        }
        // The order matches KNOWN_NAMESPACES, so the "dc" entry comes first and the "mwg-coll"
        // entry last.
        return result;
    }
}

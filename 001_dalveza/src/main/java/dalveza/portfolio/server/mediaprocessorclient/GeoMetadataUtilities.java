package dalveza.portfolio.server.mediaprocessorclient;

import dalveza.portfolio.server.dto.Asset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Geometric metadata processor for Portfolio that will set the Geometry and Centroid 
 * fields according to the coordinates specified in either GPS latitude / longitude metadata fields
 * or geometric bounds data.
 * 
 * The Geometry field will be set as a GeoJSON Polygon object (or Point in case of a geo-tagged image 
 * without bounds) with the exterior ring oriented counter-clockwise, and the Centroid field will be 
 * set as an array containing the calculated geometric centroid coordinates (not strictly accurate, since
 * it's calculated on a two-dimensional grid, but good enough). Coordinates are in longitude, latitude 
 * order (note this is as opposed to the commonly-used latitude, longitude order).
 */
public class GeoMetadataUtilities {

    private static final Logger log = LoggerFactory.getLogger(GeoMetadataUtilities.class);

    private static final Pattern reDMS = Pattern.compile("(\\d+)°\\s*(\\d+)'\\s*(\\d+(\\.\\d*)?)\"\\s*([nNeEsSwW])");
    private static final Pattern reWKTCoordinate = Pattern.compile("([+-]?\\d+(\\.\\d*)?)\\s+([+-]?\\d+(\\.\\d*)?)");
    private static final Pattern reWKTPolygon = Pattern.compile("POLYGON\\s*\\(\\(\\s*(.+)\\s*\\)\\)");

    // Names of the Portfolio attributes that we will use here:
    private static final String FIELD_LATITUDE = "EXIF - GPS Latitude";
    private static final String FIELD_LONGITUDE = "EXIF - GPS Longitude";
    private static final String FIELD_WGS84_BOUNDS = "Geo - WGS 84 Bounds";

    // Convert a latitude / longitude dms value from a string to decimal notation double
    private static double parseDMS(String dmsValue) {
        double dec = Double.NaN;
        try {
            Matcher dmsMatcher = reDMS.matcher(dmsValue);
            if (dmsMatcher.find()) {
                int d = Integer.parseInt(dmsMatcher.group(1));
                int m = Integer.parseInt(dmsMatcher.group(2));
                double s = Double.parseDouble(dmsMatcher.group(3));
                String heading = dmsMatcher.group(5).toUpperCase();
                dec = d + (m + s / 60.0) / 60.0;

                if (heading.equals("S") || heading.equals("W")) {
                    dec = -dec;
                }
            }
        } catch (Exception e) {}
        return dec;
    }

    private static class Coordinate {
        final double lon;
        final double lat;
        
        Coordinate(double lon, double lat) {
            this.lon = lon;
            this.lat = lat;
        }
    }

    // Convert a WKT polygon in the form of e.g. "POLYGON((-80 40,-79 40,-79 41,-80 41,-80 40))"
    // to a list of Coordinate objects
    private static List<Coordinate> parseWKTPolygon(String wktPolygon) {
        List<Coordinate> result = new ArrayList<Coordinate>();
        Matcher polygonMatcher = reWKTPolygon.matcher(wktPolygon);
        if (polygonMatcher.find()) {
            for (String s : polygonMatcher.group(1).split("\\s*,\\s*")) {
                Matcher coordinateMatcher = reWKTCoordinate.matcher(s);
                if (coordinateMatcher.find()) {
                    result.add(new Coordinate(
                        Double.parseDouble(coordinateMatcher.group(1)),
                        Double.parseDouble(coordinateMatcher.group(3))
                    ));
                }
            }
        }
        return result.size() > 0 ? result : null;
    }

    // Get a metadata value out from the map and parse as a double, or return NaN
    private static double getDoubleValue(Map<String, String> metadataMap, String key) {
        double result = Double.NaN;
        String value = metadataMap.get(key);
        if (value != null) {
            result = parseDMS(value);
        }
        return result;
    }

    // Get a metadata value out from the map as a Polygon coordinate list, or null
    private static List<Coordinate> getBoundsCoordinates(Map<String, String> metadataMap, String key) {
        List<Coordinate> result = null;
        String value = metadataMap.get(key);
        if (value != null) {
            result = parseWKTPolygon(value);
        }
        return result;
    }

    // Get the metadata values we need from the asset and pass them to our setGeometry method
    public static boolean setGeometryForAsset(Asset asset) {

        boolean result = false;
        try {
            Map <String,String> metadataMap = new HashMap<String,String>();
            String sLatitude = asset.getSingleValueForName(FIELD_LATITUDE);
            if (sLatitude != null) {
                metadataMap.put("GPSLatitude", sLatitude);
            }

            String sLongitude = asset.getSingleValueForName(FIELD_LONGITUDE);
            if (sLongitude != null) {
                metadataMap.put("GPSLongitude", sLongitude);
            }

            String sWgs84Bounds = asset.getSingleValueForName(FIELD_WGS84_BOUNDS);
            if (sWgs84Bounds != null) {
                metadataMap.put("geo.bounds.wgs84", sWgs84Bounds);
            }
            result = setGeometry(metadataMap, asset);
        } catch (org.json.JSONException e) {
            log.error("Error creating Geometry shape", e);
        }
        return result;
    }

    // Parse geometry info from the metadata values in the given map
    // and set our "Geometry" and "Centroid" fields as appropriate
    public static boolean setGeometry(Map<String,String> metadataMap, Asset asset) throws org.json.JSONException {
        boolean result = false;
        double lat = getDoubleValue(metadataMap, "GPSLatitude");
        double lon = getDoubleValue(metadataMap, "GPSLongitude");
        List<Coordinate> polygon = getBoundsCoordinates(metadataMap, "geo.bounds.wgs84");
        if (polygon != null) {
            // A polygon.
            double area = 0.0;
            Coordinate prevCoord = polygon.get(0);
            Coordinate endCoord = polygon.get(polygon.size() - 1);
            if (prevCoord.lon != endCoord.lon || prevCoord.lat != endCoord.lat) {
                polygon.add(new Coordinate(prevCoord.lon, prevCoord.lat));
            }

            // Calculate the "area" as the sum of each polygon edge's average height multiplied by the width
            // This will be negative for a counter-clockwise polygon or positive for clockwise
            for (Coordinate coordinate : polygon) {
                area += (coordinate.lon - (double)prevCoord.lon) * (coordinate.lat + prevCoord.lat) / 2.0;
                prevCoord = coordinate;
            }

            // Reverse the polygon if the "area" is positive, i.e. the polygon is clockwise
            if (area > 0.0) {
                Collections.reverse(polygon);
            }

            // Create a GeoJSON object representing the polygon:
            // {"type","polygon"; "coordinates", [ [-80,40], ..., [-80,40] ]}
            JSONArray geoPolygonRings = new JSONArray();
            JSONArray geoRingCoords = new JSONArray();
            geoPolygonRings.put(geoRingCoords);
            for (Coordinate coordinate : polygon) {
                geoRingCoords.put(Arrays.asList(coordinate.lon, coordinate.lat));
            }

            JSONObject geoBounds = new JSONObject();
            geoBounds.put("type", "polygon");
            geoBounds.put("coordinates", geoPolygonRings);
            
            asset.setAttributeValue("Geometry", geoBounds.toString());

            // Estimate the geometric centroid
            int numPoints = polygon.size() - 1;
            lon = -prevCoord.lon;
            lat = -prevCoord.lat;
            for (Coordinate coordinate : polygon) {
                lat += coordinate.lat;
                lon += coordinate.lon;
            }

            JSONArray geoPoint = new JSONArray();
            geoPoint.put((double) lon / numPoints);
            geoPoint.put((double) lat / numPoints);
            asset.setAttributeValue("Centroid", geoPoint.toString());
            result = true;

        } else if (!Double.isNaN(lon) && !Double.isNaN(lat)) {
            // Only specific coordinates
            JSONObject geoPoint = new JSONObject();
            geoPoint.put("type", "point");
            JSONArray geoPointCoords = new JSONArray();
            geoPointCoords.put(lon);
            geoPointCoords.put(lat);
            geoPoint.put("coordinates", geoPointCoords);
            asset.setAttributeValue("Geometry", geoPoint.toString());
            asset.setAttributeValue("Centroid", geoPointCoords.toString());
            result = true;
        }
        return result;
    }
}

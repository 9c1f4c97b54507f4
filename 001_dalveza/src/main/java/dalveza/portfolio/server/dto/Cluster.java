package dalveza.portfolio.server.dto;

/**
 * A cluster of geo-located assets in query results: its geohash, how many assets it holds
 * and the bounds of their locations (longitudes west/east, latitudes north/south).
 */
public class Cluster {

	private String geohash;
	private int count;
	private double west;
	private double north;
	private double east;
	private double south;

	public Cluster() {
	}

	public Cluster(String geohash, int count) {
		this.geohash = geohash;
		this.count = count;
	}

	/**
	 * Sets the bounds from the top-left (west, north) and bottom-right (east, south) corners.
	 */
	public void setBounds(double west, double north, double east, double south) {
		this.west = west;
		this.north = north;
		this.east = east;
		this.south = south;
	}

	public String getGeohash() {
		return geohash;
	}

	public void setGeohash(String geohash) {
		this.geohash = geohash;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public double getWest() {
		return west;
	}

	public void setWest(double west) {
		this.west = west;
	}

	public double getNorth() {
		return north;
	}

	public void setNorth(double north) {
		this.north = north;
	}

	public double getEast() {
		return east;
	}

	public void setEast(double east) {
		this.east = east;
	}

	public double getSouth() {
		return south;
	}

	public void setSouth(double south) {
		this.south = south;
	}
}

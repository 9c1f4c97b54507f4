package dalveza.portfolio.server.dto;

/**
 * An event that actions can be attached to, such as a change to a given gallery. Stored in
 * the triggers table; the name is stored by name.
 */
public class Trigger {

	/** The kinds of trigger. */
	public enum Name {
		GalleryChanged
	}

	private Long id;
	private Name name;
	private String catalogId;
	private String galleryId;
	private String data;

	public Trigger() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Name getName() {
		return name;
	}

	public void setName(Name name) {
		this.name = name;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public String getGalleryId() {
		return galleryId;
	}

	public void setGalleryId(String galleryId) {
		this.galleryId = galleryId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}

package dalveza.portfolio.server.dto;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ValidationUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A gallery of a catalog: a saved set of assets or a smart gallery (a saved find), owned by a
 * user and public, private or locked.
 */
public class Gallery {

	private String galleryId;
	private String name;
	private GalleryType type;
	private String owner;
	private GalleryAccessType accessType;
	private AssetQueryTerm savedFind;

	public Gallery() {
	}

	public String getGalleryId() {
		return galleryId;
	}

	public void setGalleryId(String galleryId) {
		this.galleryId = galleryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public GalleryType getType() {
		return type;
	}

	public void setType(GalleryType type) {
		this.type = type;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public GalleryAccessType getAccessType() {
		return accessType;
	}

	public void setAccessType(GalleryAccessType accessType) {
		this.accessType = accessType;
	}

	/**
	 * The query of a smart gallery.
	 */
	public AssetQueryTerm getSavedFind() {
		return savedFind;
	}

	public void setSavedFind(AssetQueryTerm savedFind) {
		this.savedFind = savedFind;
	}

	@JsonIgnore
	public boolean isPublic() {
		return GalleryAccessType.publicAccess == accessType;
	}

	/**
	 * Validates a gallery to be created: it needs a name, a type, an access type and an owner,
	 * and a smart gallery needs its saved find.
	 */
	public static void validateForCreate(Gallery gallery) throws DamEspException {
		ValidationUtils.checkNullParameter(gallery, "no gallery specified to create.");
		validateContent(gallery);
		ValidationUtils.checkNullOrEmptyParameter(gallery.getOwner(), "gallery owner");
	}

	/**
	 * Validates a gallery to be updated: it needs the numeric id of the gallery it replaces,
	 * a name, a type and an access type, and a smart gallery needs its saved find.
	 */
	public static void validateForUpdate(Gallery gallery) throws DamEspException {
		ValidationUtils.checkNullParameter(gallery, "no gallery specified to update.");
		ValidationUtils.checkNullOrEmptyParameter(gallery.getGalleryId(), "gallery id");
		try {
			Long.parseLong(gallery.getGalleryId());
		} catch (NumberFormatException e) {
			throw new DamEspException(FaultCode.InvalidParameters, "bad gallery id: " + gallery.getGalleryId());
		}
		validateContent(gallery);
	}

	private static void validateContent(Gallery gallery) throws DamEspException {
		if (null == gallery.getName() || gallery.getName().trim().isEmpty()) {
			throw new DamEspException(FaultCode.InvalidParameters, "a gallery needs a name.");
		}
		ValidationUtils.checkNullParameter(gallery.getType(), "gallery type");
		ValidationUtils.checkNullParameter(gallery.getAccessType(), "gallery access type");
		if (GalleryType.smart == gallery.getType() && null == gallery.getSavedFind()) {
			throw new DamEspException(FaultCode.InvalidParameters, "a smart gallery needs a saved find.");
		}
	}
}

package dalveza.portfolio.server.dto;

/**
 * Where a catalog keeps its files. Stored by name in the catalog settings.
 */
public enum CatalogStorageType {
	Filesystem,
	Vault,
	S3;
}

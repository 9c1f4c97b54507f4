package dalveza.portfolio.backup;

// As more versions are added, need to keep this updated.  Should be that the
// final value is the most recent version
public enum BackupFormatVersion {
    v1_0 ("1.0",
        "SELECT c.id, c.dam_catalog_guid, value FROM catalog c JOIN catalog_setting cs ON c.id = cs.catalog_id WHERE cs.key = 'preview'"),
    v1_1 ("1.1",
        "SELECT c.id, c.guid, value FROM catalog c JOIN catalog_setting cs ON c.id = cs.catalog_id WHERE cs.key = 'preview'");

    private final String key;
    private final String customPreviewQuery;

    BackupFormatVersion(String key, String customPreviewQuery) {
        this.key = key;
        this.customPreviewQuery = customPreviewQuery;
    }

    String getKey() {
        return key;
    }

    String getCustomPreviewQuery() {
        return customPreviewQuery;
    }

    public static BackupFormatVersion getVersionForKey(String k) {
        for (BackupFormatVersion v : BackupFormatVersion.values())
        {
            if (v.key.equals(k))
            {
                return v;
            }
        }
        return null;
    }
}

package dalveza.portfolio.domain;

/**
 * Constants of the asset server and the localized texts of its reports and exports. Texts come in
 * English, German, French and Japanese; a locale is given as "en", "de_DE", "fr-FR" and the like,
 * and any other (or no) language gets the English text.
 */
public class DamConstants {

	/** the highest video preview resolution (lines) without a Media Engine licence */
	public static final int DAM_MAX_VIDEO_RESOLUTION_480 = 480;

	/** the server feature that stands for the Portfolio Media Engine licence */
	public static final String FEATURE_MEDIA_ENGINE = "PortfolioMediaEngine";

	private DamConstants() {
	}

	/**
	 * Report and export texts. DATE_TIME_FORMAT is a SimpleDateFormat pattern; DATE_RANGE is a
	 * String.format pattern taking the first and the last date.
	 */
	public enum Strings {
		ALL_CATALOGS("All catalogs", "Alle Kataloge", "Tous les catalogues", "すべてのカタログ"),
		ANONYMOUS("Anonymous", "Anonym", "Anonyme", "匿名"),
		APP_CLIENT("Client", "Client", "Client", "クライアント"),
		APP_NP("NetPublish", "NetPublish", "NetPublish", "NetPublish"),
		APP_CLIENT_AND_NP("Client and NetPublish", "Client und NetPublish", "Client et NetPublish", "クライアントと NetPublish"),
		ASSET("Asset", "Asset", "Élément", "アセット"),
		ASSET_ID("Asset ID", "Asset-ID", "ID de l'élément", "アセット ID"),
		CATALOG("Catalog", "Katalog", "Catalogue", "カタログ"),
		COUNT("Count", "Anzahl", "Nombre", "件数"),
		DATE_RANGE("From %s to %s", "Von %s bis %s", "Du %s au %s", "%s から %s まで"),
		DATE_TIME("Date/Time", "Datum/Uhrzeit", "Date/Heure", "日時"),
		DATE_TIME_FORMAT("MM/dd/yyyy HH:mm:ss", "dd.MM.yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss", "yyyy/MM/dd HH:mm:ss"),
		DOWNLOADS("Downloads", "Downloads", "Téléchargements", "ダウンロード数"),
		FILE_EXTENSION("File Extension", "Dateierweiterung", "Extension de fichier", "ファイル拡張子"),
		FILENAME("Filename", "Dateiname", "Nom de fichier", "ファイル名"),
		KEYWORDS("Keywords", "Stichwörter", "Mots-clés", "キーワード"),
		N_A("N/A", "k. A.", "N/D", "該当なし"),
		PREVIEWS("Previews", "Vorschauen", "Aperçus", "プレビュー数"),
		REPORT_TITLE_DELETED_BY("Assets Deleted by User", "Von Benutzern gelöschte Assets", "Éléments supprimés par utilisateur", "ユーザーが削除したアセット"),
		REPORT_TITLE_DOWNLOADED_BY("Assets Downloaded by User", "Von Benutzern heruntergeladene Assets", "Éléments téléchargés par utilisateur", "ユーザーがダウンロードしたアセット"),
		REPORT_TITLE_FILE_TYPES("File Types", "Dateitypen", "Types de fichier", "ファイルの種類"),
		REPORT_TITLE_KEYWORD_STATS("Keyword Statistics", "Stichwortstatistik", "Statistiques des mots-clés", "キーワードの統計"),
		REPORT_TITLE_SEARCH_TERMS("Search Terms", "Suchbegriffe", "Termes de recherche", "検索語"),
		REPORT_TITLE_UPLOADS("Assets Uploaded by User", "Von Benutzern hochgeladene Assets", "Éléments chargés par utilisateur", "ユーザーがアップロードしたアセット"),
		REPORT_TYPE_DONWLOAD_TITLE_BY_SITE("Download Frequency for Site", "Download-Häufigkeit für Site", "Fréquence des téléchargements pour le site", "サイトのダウンロード頻度"),
		REPORT_TYPE_DOWNLOAD_TITLE_ALL_SITES("Download Frequency for All Sites", "Download-Häufigkeit für alle Sites", "Fréquence des téléchargements pour tous les sites", "全サイトのダウンロード頻度"),
		REPORT_TYPE_POPULAR_ASSETS_DOWNLOADS("Most Downloaded Assets", "Am häufigsten heruntergeladene Assets", "Éléments les plus téléchargés", "ダウンロード数の多いアセット"),
		REPORT_TYPE_POPULAR_ASSETS_PREVIEWS("Most Previewed Assets", "Am häufigsten angezeigte Assets", "Éléments les plus prévisualisés", "プレビュー数の多いアセット"),
		REPORT_TYPE_USAGE_TITLE_ALL_SITES("Usage for All Sites", "Nutzung aller Sites", "Utilisation de tous les sites", "全サイトの使用状況"),
		REPORT_TYPE_USAGE_TITLE_BY_SITE("Usage for Site", "Nutzung der Site", "Utilisation du site", "サイトの使用状況"),
		SEARCH_TERM("Search Term", "Suchbegriff", "Terme de recherche", "検索語"),
		SITE_NAME("Site Name", "Site-Name", "Nom du site", "サイト名"),
		SIZE_ON_DISK("Size on Disk", "Größe auf Datenträger", "Taille sur le disque", "ディスク上のサイズ"),
		SMART("Smart", "Smart", "Smart", "スマート"),
		SOURCE("Source", "Quelle", "Source", "ソース"),
		USER("User", "Benutzer", "Utilisateur", "ユーザー");

		private final String[] texts;

		Strings(String en, String de, String fr, String ja) {
			this.texts = new String[] { en, de, fr, ja };
		}

		/**
		 * @return the text in the language of the locale
		 */
		public String forLocale(String locale) {
			return texts[languageIndex(locale)];
		}
	}

	/**
	 * The colour modes of the "Color Mode" field, by the code stored in it.
	 */
	public enum ColorMode {
		Unknown(0, "Unknown", "Unbekannt", "Inconnu", "不明"),
		BlackWhite(1, "Black & White", "Schwarzweiß", "Noir et blanc", "白黒"),
		Grayscale(2, "Grayscale", "Graustufen", "Niveaux de gris", "グレースケール"),
		RGB(3, "RGB", "RGB", "RVB", "RGB"),
		CMYK(4, "CMYK", "CMYK", "CMJN", "CMYK"),
		YUV(5, "YUV", "YUV", "YUV", "YUV"),
		LAB(6, "Lab", "Lab", "Lab", "Lab"),
		YCCK(7, "YCCK", "YCCK", "YCCK", "YCCK"),
		CFA(8, "CFA", "CFA", "CFA", "CFA"),
		Linear(9, "Linear", "Linear", "Linéaire", "リニア"),
		Multispectral(10, "Multispectral", "Multispektral", "Multispectral", "マルチスペクトル");

		private final int code;
		private final String[] labels;

		ColorMode(int code, String en, String de, String fr, String ja) {
			this.code = code;
			this.labels = new String[] { en, de, fr, ja };
		}

		/**
		 * @return the label of the colour mode with the code in the language of the locale; an
		 *         unknown code gets the label of Unknown
		 */
		public static String getLocalizedLabelForColorMode(int code, String locale) {
			ColorMode mode = Unknown;
			for (ColorMode m : values()) {
				if (m.code == code) {
					mode = m;
					break;
				}
			}
			return mode.labels[languageIndex(locale)];
		}
	}

	/** @return 0 English (also for null or other languages), 1 German, 2 French, 3 Japanese */
	private static int languageIndex(String locale) {
		if (locale == null) {
			return 0;
		}
		String language = locale.trim().toLowerCase(java.util.Locale.ROOT);
		if (language.startsWith("de")) {
			return 1;
		}
		if (language.startsWith("fr")) {
			return 2;
		}
		if (language.startsWith("ja")) {
			return 3;
		}
		return 0;
	}
}

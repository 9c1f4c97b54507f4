package dalveza.portfolio.server.dto;

/**
 * The locale of a job's client (not java.util.Locale): the languages the client is offered in.
 * Sent by name; the first two letters of the name are the language.
 */
public enum Locale {
	en_US,
	en_GB,
	de_DE,
	fr_FR,
	es_ES,
	it_IT,
	ja_JP
}

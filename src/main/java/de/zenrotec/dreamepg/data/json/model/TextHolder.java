package de.zenrotec.dreamepg.data.json.model;

/**
 * POJO holding a text value.
 */
public final class TextHolder {
	/**
	 * Mutable and public so it can be filled directly; null until assigned.
	 */
	public String text;

}

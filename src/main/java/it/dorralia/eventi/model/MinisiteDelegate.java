package it.dorralia.eventi.model;

public interface MinisiteDelegate {
	void connectionError(String url);
	/**
	 * openExternal is passed through as given; implementers decide its effect.
	 */
	void doOpenUrl(String url, boolean openExternal);
}

/*
 * Callback for reporting connection error messages and requests to open a url.
 */
package it.dorralia.eventi.model;

public interface MinisiteDelegate {
	void connectionError(String msg);
	void doOpenUrl(String url, boolean isMain);
}

/*
 * Holds site entries keyed by id, each with a free flag and a url; urlForMinisite returns null for
 * unknown ids.
 */
package it.dorralia.eventi.model;

import java.util.HashMap;

public class LSConfig {
	public HashMap<String, Site> sites;

	public static class Site {
		public boolean free;
		public String url;
	}

	public String urlForMinisite(String id) {
		return sites.containsKey(id) ? sites.get(id).url : null;
	}
}

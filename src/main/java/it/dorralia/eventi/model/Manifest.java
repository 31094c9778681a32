/*
 * A plain map from string keys to integers with no added behaviour.
 */
package it.dorralia.eventi.model;

import java.util.HashMap;

public class Manifest extends HashMap<String, Integer> {}

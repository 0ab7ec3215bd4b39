package com.solrirel.etextbooks2.model.epub3.parse;

import java.util.HashMap;
import java.util.Set;

/**
 * Maps manifest id to Resource. It is a HashMap, so walking keySet gives no fixed order.
 */
public class Resources {

	// create hash map from resource ID to resource object.
	private HashMap<String, Resource> resources = new HashMap<>();

	/**
	 * add resource to hash map.
	 * 
	 * @param key
	 * @param value
	 */
	public void add(String key, Resource value) {
		// A second add with the same key replaces the earlier resource.
		this.resources.put(key, value);
	}

	/**
	 * remove resource from hash map.
	 * 
	 * @param key
	 * @return removed item.
	 */
	public Resource remove(String key) {
		// Returns null when the key is absent.
		Resource res = this.resources.get(key);
		this.resources.remove(key);
		return res;
	}

	/**
	 * get resource by ID from hash map.
	 * 
	 * @param key
	 */
	public Resource get(String key) {
		return resources.get(key);
	}

	/**
	 * get all keys of all resources.
	 */
	public Set<String> keySet() {
		// This is the map's live key view, so removing a key from it also removes the resource.
		return resources.keySet();
	}

}

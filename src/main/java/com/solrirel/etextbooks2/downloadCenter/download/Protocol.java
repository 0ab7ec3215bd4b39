/*
 * Lists the supported transfer protocols with their URL prefixes; NONE has an empty prefix and
 * marks an unset location.
 */
package com.solrirel.etextbooks2.downloadCenter.download;

public enum Protocol {

	HTTP("http://"), HTTPS("https://"), SMB("smb://"), NONE("");

	private final String prefix;

	Protocol(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Case-insensitive name lookup; null or any unknown text gives NONE.
	 */
	public static Protocol getProtocol(String protocol) {
		return "HTTP".equalsIgnoreCase(protocol) ? Protocol.HTTP : "HTTPS".equalsIgnoreCase(protocol) ? Protocol.HTTPS : "SMB"
			.equalsIgnoreCase(protocol) ? Protocol.SMB : Protocol.NONE;
	}

	public String getPrefix() {
		return prefix;
	}

	@Override
	public String toString() {
		// Returns the upper-case name, or "" for NONE, so getProtocol(toString()) returns the same
		// constant.
		return HTTP == this ? "HTTP" : HTTPS == this ? "HTTPS" : SMB == this ? "SMB" : "";
	}
}

/*
 * Normalizes a user-entered address into a protocol, a canonical location and a display form. The
 * canonical form ends with "/" and uses forward slashes, and empty credentials become null.
 * Equality and hashing use location, username and password only.
 */
package com.solrirel.etextbooks2.downloadCenter.download;

import com.solrirel.etextbooks2.util.StringUtil;

public class NetworkLocation {

	private static final Protocol DEFAULT_PROTOCOL = Protocol.HTTP;

	private final String location;
	private final Protocol protocol;
	private final String userReadablyLocation;

	private final String username;
	private final String password;

	public NetworkLocation(String location, String username, String password) {
		this.username = StringUtil.nullIfEmpty(username);
		this.password = StringUtil.nullIfEmpty(password);

		if (StringUtil.isEmpty(location)) {
			this.location = "";
			protocol = Protocol.NONE;
			userReadablyLocation = "";
			return;
		}

		StringBuilder cleanLocation = new StringBuilder();
		if (location.startsWith("smb") || location.startsWith("\\\\")) {
			protocol = Protocol.SMB;
			cleanLocation.append(protocol.getPrefix()).append(location.replace("smb://", "").replace("\\\\", ""));
			userReadablyLocation = location;
		} else if (location.startsWith("https://")) {
			protocol = Protocol.HTTPS;
			cleanLocation.append(location);
			userReadablyLocation = location;
		} else if (location.startsWith("http://")) {
			protocol = Protocol.HTTP;
			cleanLocation.append(location);
			userReadablyLocation = location;
		} else {
			protocol = DEFAULT_PROTOCOL;
			cleanLocation.append(protocol.getPrefix()).append(location);
			userReadablyLocation = cleanLocation.toString();
		}

		// cleanLocation is never empty here because the location is non-empty. An existing
		// trailing backslash counts as a separator and becomes "/" below.
		char lastChar = cleanLocation.charAt(cleanLocation.length() - 1);
		if (lastChar != '/' && lastChar != '\\') {
			cleanLocation.append('/');
		}
		this.location = cleanLocation.toString().replace('\\', '/');
	}

	public String getLocation() {
		return location;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getUserReadableLocation() {
		return userReadablyLocation;
	}

	/**
	 * Uses the same three fields as equals, so equal locations hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NetworkLocation other = (NetworkLocation) obj;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}

}

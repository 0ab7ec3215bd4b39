package com.solrirel.etextbooks2.model.epub3;

/**
 * Identity is the path alone. The algorithm plays no part in equals or hashCode.
 */
public class EncryptedItem {
	private String alg;
	private String path;
	public EncryptedItem() {
	}
	public void setAlgorithm(String alg){
		this.alg=alg;
	}
	public void setPath(String path){
		this.path=path;
	}
	public String getPath(){
		return path;
	}
	public String getAlgorithm(){
		return alg;
	}
	public String toString() {
		return path;
	}
	/**
	 * The path must be set before hashing or comparing, because both call methods on it.
	 */
	public int hashCode() {
		return path.hashCode();
	}
	public boolean equals(Object other) {
		boolean result = false;
		if (other != null) {
			// A plain String equal to the path also counts as equal.
			if (String.class.equals(other.getClass())) {
				result = path.equals((String) other);
			}
			else if (getClass().equals(other.getClass())) {
				EncryptedItem otherEncryptedItem = (EncryptedItem) other;
				result = path.equals(otherEncryptedItem.path);
			}
		}
		return result;
	}
}

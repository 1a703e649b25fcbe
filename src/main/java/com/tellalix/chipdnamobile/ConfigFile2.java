/*
 * Holds one file entry from a device's P2PE config: a name, a version and optionally a hash with
 * its hash type, which are set either at construction or later through setHashInfo.
 */
package com.tellalix.chipdnamobile;

class ConfigFile2 {

	private String name;
	private String version;
	private String hash;
	private String hashType;
	
	ConfigFile2(String name, String version) {
		this.name = name;
		this.version = version;
	}
	
	ConfigFile2(String name, String version, String hash, String hashType) {
		this.name = name;
		this.version = version;
		this.hash = hash;
		this.hashType = hashType;
	}
	
	/**
	 * Replaces both hash fields together, even if either argument is null.
	 */
	void setHashInfo(String hash, String hashType) {
		this.hash = hash;
		this.hashType = hashType;
	}
	
	String getName() {
		return name;
	}
	
	String getVersion() {
		return version;
	}
	
	String getHash() {
		return hash;
	}
	
	String getHashType() {
		return hashType;
	}
}

/*
 * A single instance, created when the class loads and reached through getInstance, supplies the
 * common library's settings; the private constructor allows no other.
 */
package com.valteza.comm.config;

/**
 * Settings of the common library. MySQLiteOpenHelper asks it where the database lives.
 */
public class Config {
	private static final Config instance = new Config();

	public static Config getInstance() {
		return instance;
	}

	private Config() {
	}

	/**
	 * The directory of the database file. The app keeps its database in Android's own database
	 * directory, which MySQLiteOpenHelper uses when this is null or "".
	 */
	public String getDatabaseDir() {
		return null;
	}
}

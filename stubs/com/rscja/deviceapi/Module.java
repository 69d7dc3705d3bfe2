/*
 * Stand-in for the handheld's UHF module power control, for running the app off the device: a
 * plain power switch with no hardware behind it.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;

public class Module {

	private static Module instance;

	private boolean powered;

	public static synchronized Module getInstance() throws ConfigurationException {
		if (instance == null) {
			instance = new Module();
		}
		return instance;
	}

	/** Switches the module on; type names the module kind and is taken as given. */
	public boolean init(int type) {
		powered = true;
		return powered;
	}

	public boolean free() {
		powered = false;
		return true;
	}
}

/*
 * Made by the connection and firmware upgrade screens, which fill their port lists with fixed
 * device paths and call nothing on it.
 */
package com.sample;

public class SerialPortFinder {

	public SerialPortFinder() {
	}
}

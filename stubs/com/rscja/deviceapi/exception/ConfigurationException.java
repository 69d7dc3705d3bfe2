/*
 * Stand-in for the exception the handheld's device API throws when a module is not configured.
 */
package com.rscja.deviceapi.exception;

public class ConfigurationException extends Exception {
}

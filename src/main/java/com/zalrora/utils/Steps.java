/*
 * Bare holder pairing a distance string with an instruction string.
 */
package com.zalrora.utils;

public class Steps {
	public String distance;
	public String instruction;
}

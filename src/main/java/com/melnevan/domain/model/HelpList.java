/*
 * Data holder for a titled list of command strings per package.
 */
package com.melnevan.domain.model;

public class HelpList {
	public static class AppHelpList {
		public String pkg;
		public String[] commands;
	}
	
	public String title;
	public AppHelpList[] apps;
    public boolean inapp;
}

package com.bridalix.license;

/**
 * Stand-in for the licence library's key entry dialog. A server has no screen, so showDialog shows
 * nothing and the dialog counts as cancelled.
 */
public class RegistrationDialog {
	private String title, key, name;

	public void setTitle(String title) { this.title = title; }

	public void setKey(String key) { this.key = key; }

	public String getKey() { return key; }

	public void setName(String name) { this.name = name; }

	public String getName() { return name; }

	public void showDialog() { }

	public boolean isCancelled() { return true; }

	public void setVisible(boolean visible) { }

	public void dispose() { }
}

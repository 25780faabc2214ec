/*
 * Holds a label, path and kind with UI state flags. Only the four-argument constructor changes
 * enabled from true, and selected, expanded and dirty start false.
 */
package de.zenrotec.dreamepg.model;

public final class Shortcut {
	public String label = "", path = "", kind = "";
	public boolean enabled = true, selected = false, expanded = false, dirty = false;;

	public Shortcut(String label, String path, String kind) {
		this.label = label;
		this.path = path;
		this.kind = kind;
	}

	public Shortcut(String label, String path, String kind, boolean enabled) {
		this.label = label;
		this.path = path;
		this.kind = kind;
		this.enabled = enabled;
	}
}

/*
 * Represents one node of a folder tree whose path uses forward slashes and ends in a slash;
 * collectLeaves gathers every non-container node below a given folder.
 */
package de.zenrotec.dreamepg.model;

import java.util.ArrayList;
import java.util.List;

public final class Folder {
	public boolean isContainer;
	public List<Folder> children = new ArrayList<Folder>();
	public String path;
	public final int depth;
	public boolean root;

	public Folder(String path, int depth, boolean root) {
		// Turns backslashes into slashes and adds a trailing slash, so "movie\hdd" becomes
		// "movie/hdd/"; a null path throws.
		path = path.replace("\\", "/");
		
		if (!path.endsWith("/"))
			path = path + "/";
		
		this.path = path;
			
		this.depth = depth;
		this.root = root;
	}

	public final void addChild(Folder item) {
		children.add(item);
	}

	public final boolean isRoot() {
		return root;
	}
	
	public final String getPath() {
		return path;
	}
	
	/**
	 * Recurses depth-first in child order, starting from the argument rather than this folder. A
	 * null argument gives an empty list.
	 */
	public final List<Folder> collectLeaves(Folder root) { 
        List<Folder> leaves = new ArrayList<Folder>();
        if (root == null) {
            return leaves;
        }
        for (Folder child : root.children) {
            if (child.isContainer) {
            	leaves.addAll(collectLeaves(child));
            } else {
            	leaves.add(child);
            }
        }
        return leaves;
	}
	
	/**
	 * Drops the trailing slash and keeps the last segment, so "/media/hdd/movie/" gives "movie".
	 */
	public final String getName() {
		String result = this.path.substring(0, this.path.length() -1);
		if (result.contains("/"))
			result = result.substring(result.lastIndexOf("/") + 1);

		return result;
	}
}

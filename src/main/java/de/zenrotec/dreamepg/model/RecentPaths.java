/*
 * Keeps a list of recently used movie directories. Paths are compared after a trailing slash is
 * added, so "/a" and "/a/" are equal. updateHistory appends the current directory from EpgManager
 * when it is new and moves its entry to the front. pruneHistory drops duplicates that do not match
 * the current directory.
 */
package de.zenrotec.dreamepg.model;

import android.content.Context;

import de.zenrotec.dreamepg.api.EpgManager;

import java.util.ArrayList;

public final class RecentPaths {
	public final ArrayList<String> history = new ArrayList<String>();

	public final ArrayList<String> getHistory() {
		return history;
	}

	public final void updateHistory(Context ctx) {
		String current = EpgManager.getInstance(ctx).getMovieDir(false);
		boolean found = false;
		for (String stringInStorage : history) {
			if (pathsEqual(current, stringInStorage)) {
				found = true;
				break;
			}
		}

		// New directories are not appended when EpgManager reports Android TV or the Tvh player;
		// existing entries are still moved.
		if (!found && !EpgManager.getInstance(ctx).isAndroidTv() && !EpgManager.getInstance(ctx).isTvhPlayer())
			history.add(current);

		int i = 0;
		int index = -1;

		// Looks for a match only after index 0, since one at the front needs no move. A newly
		// appended entry is moved to the front at once, so [x, y] with current z becomes [z, x,
		// y].
		for (String stringInStorage : history) {
			if (i != 0 && pathsEqual(stringInStorage, current)) {
				index = i;
				break;
			} else {
				i++;
			}
		}

		if (index > 0) {
			String folder = history.get(index);
			history.remove(index);
			history.add(0, folder);
		}
	}

	public final void pruneHistory(Context ctx) {
		String selected = EpgManager.getInstance(ctx).getMovieDir(false);

		// Walks backwards so a removal does not shift entries still to be visited. Matches are
		// counted over the whole list, so of three equal entries the first stays.
		for (int i = history.size() - 1; i >= 0; i--) {
			String item = history.get(i).trim();
			int occurrences = 0;

			for (String existing : history) {
				if (isSamePath(existing.trim(), item)) {
					occurrences++;
				}
			}

			if (occurrences > 1 && !pathsEqual(selected, item)) {
				history.remove(i);
			}
		}

	}

	/**
	 * Two nulls are equal and a single null is not; otherwise both paths get a trailing slash
	 * before comparison. isSamePath applies the same rule.
	 */
	public static boolean pathsEqual(String a, String b) {
		if (a == null && b == null) {
			return true;
		}

		if (a == null) {
			return false;
		}

		if (b == null) {
			return false;
		}

		String aa = normalizeSlash(a, true);


		String bb = normalizeSlash(b, true);

		return aa.equals(bb);
	}

	public static boolean isSamePath(String a, String b) {
		if (a == null && b == null) {
			return true;
		}

		if (a == null) {
			return false;
		}

		if (b == null) {
			return false;
		}

		String aa = normalizeSlash(a, true);
	
		String bb = normalizeSlash(b, true);

		return aa.equals(bb);
	}

	/**
	 * Adds or removes at most one trailing slash: true turns "/a" into "/a/", false turns "/a/"
	 * into "/a".
	 */
	public static String normalizeSlash(String input, boolean toEnd) {
		String rv = input;
		if (toEnd) {
			if (!rv.endsWith("/")) {
				rv += "/";
			}
		} else {
			if (rv.endsWith("/")) {
				rv = rv.substring(0, rv.length() - 1);
			}
		}
		return rv;
	}

	/**
	 * Tries prefix1, then prefix2 if it is not null. replace removes every occurrence of the
	 * matched prefix, so "/m/x/m/" with "/m/" gives "x".
	 */
	public static String stripPrefix(String original, String prefix1, String prefix2) {
		if (original.startsWith(prefix1)) {
			return original.replace(prefix1, "");
		}

		if (prefix2 != null) {
			prefix1 = prefix2;
		}

		if (original.startsWith(prefix1)) {
			return original.replace(prefix1, "");
		}

		return original;
	}
}

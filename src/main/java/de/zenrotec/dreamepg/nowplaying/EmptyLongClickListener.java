/*
 * Long-click handler for list rows that show no event; it returns false, so the long click is not
 * consumed.
 */
package de.zenrotec.dreamepg.nowplaying;

import android.view.View;

final class EmptyLongClickListener implements View.OnLongClickListener {

	private final NowPlayingAdapter adapter;

	EmptyLongClickListener(NowPlayingAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final boolean onLongClick(View v) {
		return false;
	}
}

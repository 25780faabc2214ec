/*
 * Long-click handler for event rows; it returns false, so the long click is not consumed.
 */
package de.zenrotec.dreamepg.nowplaying;

import android.view.View;

final class ItemLongClickListener implements View.OnLongClickListener {

	private final NowPlayingAdapter adapter;

	ItemLongClickListener(NowPlayingAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final boolean onLongClick(View v) {
		return false;
	}
}

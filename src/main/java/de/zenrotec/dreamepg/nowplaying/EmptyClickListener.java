/*
 * Click handler set on list rows that show no event; clicking such a row does nothing.
 */
package de.zenrotec.dreamepg.nowplaying;

import android.view.View;

final class EmptyClickListener implements View.OnClickListener {

	private final NowPlayingAdapter adapter;

	EmptyClickListener(NowPlayingAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onClick(View v) {
	}
}

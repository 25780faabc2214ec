/*
 * Click handler bound to one event row; on click it opens the detail EPG view for that event,
 * using the adapter's fragment and activity.
 */
package de.zenrotec.dreamepg.nowplaying;

import android.view.View;

import de.zenrotec.dreamepg.model.EpgEvent;

final class ItemClickListener implements View.OnClickListener {

	private final EpgEvent event;
	private final NowPlayingAdapter adapter;

	ItemClickListener(NowPlayingAdapter adapter, EpgEvent event) {
		this.adapter = adapter;
		this.event = event;
	}

	@Override
	public final void onClick(View v) {
		adapter.fragment.showDetailEPGView(adapter.activity, this.event, null, null, false, false);
	}
}

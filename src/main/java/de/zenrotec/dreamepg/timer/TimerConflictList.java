/*
 * Timer list adapter preset for timer conflicts: it uses the conflict row layout, passes the
 * conflicting timer event through, leaves owner and extra views null, and tags itself
 * "TimerConflict".
 */
package de.zenrotec.dreamepg.timer;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import de.zenrotec.dreamepg.model.EpgEvent;
import de.zenrotec.dvbc.player.R;

public final class TimerConflictList extends TimerListAdapter
{
	public TimerConflictList(Context context,
			String[] title, int[] value, Activity activity,
			ListView listView, TextView textView, EpgEvent timer)
	{
		super(context, R.layout.listitem_timer_conflict, title, value, activity, null,
				listView, null, textView, false, timer, true, true, "TimerConflict", 0);
	}
}

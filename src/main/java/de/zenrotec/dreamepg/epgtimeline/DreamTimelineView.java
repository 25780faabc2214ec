/*
 * Abstract View subclass with only the Context constructor; it adds no drawing or state itself.
 */
package de.zenrotec.dreamepg.epgtimeline;

import android.content.Context;
import android.view.View;

/**
 * The view that draws the timeline. Only its type is used, as the type of
 * EpgManager.timelineView; no screen of this build creates one.
 */
public abstract class DreamTimelineView extends View {

	public DreamTimelineView(Context context) {
		super(context);
	}
}

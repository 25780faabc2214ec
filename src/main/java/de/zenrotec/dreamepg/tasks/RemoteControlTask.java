/*
 * Describes one remote-control press, given either as a Range plus the pressed button or as a text
 * label. After running, it sets the button's background to the theme's remote_button drawable and
 * notifies listeners with an empty payload.
 */
package de.zenrotec.dreamepg.tasks;

import android.app.Activity;
import android.widget.ImageButton;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Range;
import de.zenrotec.dvbc.player.R;

public final class RemoteControlTask extends Task {
	private Range alternate;
	private ImageButton button;
	private String label;
	private boolean alternateFlag;

	public final boolean isAlternate() {
		return this.alternateFlag;
	}

	public RemoteControlTask(String name, TaskPriority priority, Range alternate, ImageButton button) {
		super(name, priority);
		this.alternate = alternate;
		this.button = button;
	}

	/**
	 * The byte argument only selects this overload; its value is ignored, and the overload sets
	 * the alternate flag that isAlternate reports.
	 */
	public RemoteControlTask(String name, TaskPriority priority, Range alternate, ImageButton button, byte dummy) {
		super(name, priority);
		this.alternate = alternate;
		this.alternateFlag = true;
		this.button = button;
	}

	/**
	 * In the label variant, the range and button stay null, so execute only notifies listeners.
	 */
	public RemoteControlTask(String name, TaskPriority priority, String label) {
		super(name, priority);
		this.label = label;
	}

	/**
	 * Returns the Range passed to either Range constructor, or null after the label constructor.
	 */
	public final Range getRemote() {
		return this.alternate;
	}

	public final String getLabel() {
		return this.label;
	}

	@Override
	public final void execute(Activity Activity) {
		if (this.button != null) {
			this.button.setBackgroundDrawable(EpgManager.getInstance(Activity).getThemeDrawable(R.attr.remote_button));
		}
		EpgManager.getInstance(Activity).notifyListeners("CONTROL_REMOTE_FINISHED", "");
	}
}

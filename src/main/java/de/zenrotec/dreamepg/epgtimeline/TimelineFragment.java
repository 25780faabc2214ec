package de.zenrotec.dreamepg.epgtimeline;

import de.zenrotec.dreamepg.ui.DreamFragment;

/**
 * The timeline screen (channels as rows, time running horizontally). Only its type is used: the
 * settings dialog and DreamFragment ask whether the current screen is a timeline. No screen of
 * this build opens one.
 */
public abstract class TimelineFragment extends DreamFragment {
}

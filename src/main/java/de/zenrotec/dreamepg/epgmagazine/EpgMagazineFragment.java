package de.zenrotec.dreamepg.epgmagazine;

import de.zenrotec.dreamepg.ui.DreamFragment;

/**
 * The magazine screen that hosts a DreamMagazineView (channels as columns, hours running down).
 * Only its type is used: the settings dialog and DreamFragment ask whether the current screen is
 * the magazine. No screen of this build opens one.
 */
public abstract class EpgMagazineFragment extends DreamFragment {
}

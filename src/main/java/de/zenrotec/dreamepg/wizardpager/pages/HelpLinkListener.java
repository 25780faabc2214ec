/*
 * Opens the setup help page in a browser when its dialog button is pressed, choosing the
 * player-specific link over the general one when the EPG manager reports the player build.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

final class HelpLinkListener implements DialogInterface.OnClickListener
{
	final WebInterfaceStep page;

	HelpLinkListener(WebInterfaceStep page)
	{
		this.page = page;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		String helpUrl = WebInterfaceStep.getHostActivity().getString(R.string.help_link_setup);
		if (EpgManager.getInstance().isDreamPlayer())
			helpUrl = WebInterfaceStep.getHostActivity().getString(R.string.help_link_setup_player);

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
		WebInterfaceStep.getHostActivity().startActivity(browserIntent);
	}
}

/*
 * Wizard page that shows the data policy and records consent. bindView loads the policy HTML with
 * a background colour chosen by app variant and sets the checkbox from the stored consent. onNext
 * saves the checkbox state, shows an alert when the box is unchecked, and lets the wizard continue
 * only when it is checked. onNext reads the view kept by bindView, so bindView must run first.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

import java.io.IOException;

public final class PrivacyPolicyPage extends WizardFragment {

	private View rootView;

	public static PrivacyPolicyPage newInstance(final String key) {
		PrivacyPolicyPage fragment = new PrivacyPolicyPage();

		Bundle args = new Bundle();
		args.putString("key", key);
		fragment.setArguments(args);
		return fragment;
	}

	public void bindView(final View rootView) {
		this.rootView = rootView;
		final WebView webView = ((WebView) rootView.findViewById(R.id.webviewpolicy));
		webView.setBackgroundColor(EpgManager.getInstance(getHostActivity()).getColorById(R.color.colorWizardBackground, getHostActivity()));

		try {
			// This is the default colour. The DVB player and the Dream player variants both switch
			// to the second colour, and any other variant keeps the first.
			String color = "#3f51b5";
			if (!EpgManager.getInstance(getHostActivity()).isDvbPlayer()) {
				if (EpgManager.getInstance(getHostActivity()).isDreamPlayer())
					color = "#2d5b81";
			} else
				color = "#2d5b81";

			String style = "background-color:" + color + ";color:#ffffff";
			// The style string is passed into readDataPolicy, and the page is loaded with no base
			// URL as UTF-8 HTML.
			webView.loadDataWithBaseURL(null, EpgManager.getInstance(getHostActivity()).readDataPolicy(getHostActivity(), style, false), "text/html", "utf-8", null);
		} catch (IOException e) {
		}

		// If reading the policy throws IOException, the WebView stays empty and the checkbox is
		// still set.
		final CheckBox checkBoxDataPolicy = (CheckBox) rootView.findViewById(R.id.checkBoxWizardDataPolicy);
		checkBoxDataPolicy.setChecked(EpgManager.getInstance(getHostActivity()).hasDataPolicyConsent(getHostActivity()));
	}

	@Override
	public boolean onNext() {
		final View rootView = this.rootView;

		final CheckBox checkBoxDataPolicy = (CheckBox) rootView.findViewById(R.id.checkBoxWizardDataPolicy);
		// Consent is stored before the check, so an unchecked box also records the refusal.
		EpgManager.getInstance(getHostActivity()).setDataPolicyConsent(getHostActivity(), checkBoxDataPolicy.isChecked());

		if (!checkBoxDataPolicy.isChecked()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getHostActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
			alert.setTitle(R.string.need_datapolicy_title);
			alert.setMessage(R.string.need_datapolicy_msg);
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			// Any exception while creating or showing the alert is dropped, and onNext still
			// returns false for an unchecked box.
			try {
				AlertDialog alDialog = alert.create();
				alDialog.show();
			} catch (Exception e) {
			}
		}

		return checkBoxDataPolicy.isChecked();
	}

	@Override
	public void onComplete() {
		// Completing this page sends the "PURCHASE_REQUESTED" event to the EpgManager listeners
		// with no payload.
		EpgManager.getInstance(getHostActivity()).notifyListeners("PURCHASE_REQUESTED", null);
	}

	public int getLayoutResId() {
		return R.layout.wizard_01_datapolicy;
	}

	@Override
	public boolean isSkippable() {
		return true;
	}
}

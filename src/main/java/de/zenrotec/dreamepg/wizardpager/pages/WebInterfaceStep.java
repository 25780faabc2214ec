/*
 * Drives the wizard page where the user enters the receiver's web interface host, port, HTTPS and
 * login settings, and can auto-detect receivers on the local network. onComplete starts a
 * background sweep over the addresses that share the local IP's prefix up to its last dot. Each
 * receiver found is broadcast as NETWORK_DEVICE_DISCOVERED, and propertyChange handles that on the
 * UI thread, filling the host field or, from the second device on, a spinner. onNext stores the
 * typed or selected values in the active preference profile and runs ConnectionCheckTask, which
 * fetches receiver data and bouquets in the background and then either advances the wizard or
 * shows a failure dialog. The static flags and the static pageView are shared by the page, its
 * tasks and the callbacks, so bindView has to run before the other methods touch pageView.
 */
package de.zenrotec.dreamepg.wizardpager.pages;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.api.DeviceClient;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Receiver;
import de.zenrotec.dreamepg.tasks.BasicTask;
import de.zenrotec.dreamepg.tasks.Task;
import de.zenrotec.dreamepg.tasks.TaskManager;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class WebInterfaceStep extends WizardFragment implements
		PropertyChangeListener
{
	/**
	 * Non-null only while a scan started by onComplete has neither finished nor been cancelled.
	 * cancelSearch, onNext and the task's own onPostExecute clear it.
	 */
	static AsyncTask<String, Void, Boolean> searchTask;
	/**
	 * Guards onComplete so a second press cannot start a parallel scan. It is cleared by
	 * cancelSearch, onNext, bindView and the end of a scan.
	 */
	static boolean searchRunning = false;
	/**
	 * scanNetwork checks this before each address, so a cancelled sweep stops within one probe. It
	 * is reset when a scan starts, when it ends and in bindView.
	 */
	static boolean searchCancelled = false;
	private ConnectionCheckTask connectionTask;
	/**
	 * Static so the static helpers and the listener callbacks can reach the current layout. It is
	 * assigned only in bindView.
	 */
	private static View pageView;
	private boolean buttonVisible = true;
	/**
	 * propertyChange fills this on the UI thread. Its size decides between the host field and the
	 * spinner, and the spinner adapter is built over this same list.
	 */
	private List<String> discoveredDevices = new ArrayList<String>();
	/**
	 * True once the spinner has replaced the host field. onNext then takes the host from the
	 * spinner selection instead of the text field.
	 */
	private static boolean deviceListShown = false;

	public static WebInterfaceStep newInstance(String key)
	{
		Bundle args = new Bundle();
		args.putString("key", key);

		WebInterfaceStep fragment = new WebInterfaceStep();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shows and enables the user and password fields with their labels, or hides and disables all
	 * four together, keeping them in step with the login checkbox.
	 */
	protected static void setAuthFieldsVisible(View rootView, boolean visible)
	{
		EditText editTextWizardServer = ((EditText) rootView.findViewById(R.id.editTextWizardUser));
		EditText editTextWizardPassword = ((EditText) rootView.findViewById(R.id.editTextWizardPassword));
		TextView editTextWizardPasswordLbl = ((TextView) rootView.findViewById(R.id.textViewUsername));
		TextView editTextWizardUserLbl = ((TextView) rootView.findViewById(R.id.textViewPassword));

		if (visible)
		{
			editTextWizardServer.setEnabled(true);
			editTextWizardPassword.setEnabled(true);
			editTextWizardServer.setVisibility(View.VISIBLE);
			editTextWizardPassword.setVisibility(View.VISIBLE);
			editTextWizardPasswordLbl.setVisibility(View.VISIBLE);
			editTextWizardUserLbl.setVisibility(View.VISIBLE);
		}
		else
		{
			editTextWizardServer.setEnabled(false);
			editTextWizardPassword.setEnabled(false);
			editTextWizardServer.setVisibility(View.GONE);
			editTextWizardPassword.setVisibility(View.GONE);
			editTextWizardPasswordLbl.setVisibility(View.GONE);
			editTextWizardUserLbl.setVisibility(View.GONE);
		}
	}

	@Override
	public final void propertyChange(PropertyChangeEvent event)
	{
		// Only the discovery event is handled; any other event name the manager sends to this
		// listener is ignored. The new value is the host string given to notifyListeners.
		if ("NETWORK_DEVICE_DISCOVERED".equals(event.getPropertyName()))
		{
			final String val = (String) event.getNewValue();

			// The add and the UI update go to the main thread because scan
			// notifications come from a background thread.
				getHostActivity().runOnUiThread(new Runnable()
				{
					@Override
					public final void run()
					{
						discoveredDevices.add(val);
						EditText editTextWizardServer = ((EditText) pageView
								.findViewById(R.id.editTextWizardServer));
						EditText editTextWizardPort = ((EditText) pageView
								.findViewById(R.id.editTextWizardPort));

						// The first entry goes straight into the host field and focus moves to the
						// port. For example, if onComplete reports a typed host and the scan then
						// finds one receiver, the list holds two entries and the spinner appears.
						// The list does not drop duplicates, so a typed host that the scan also
						// finds is listed twice.
						if (discoveredDevices.size() == 1)
						{
							// One device found
							editTextWizardServer.setText(discoveredDevices.get(0));
							editTextWizardPort.requestFocus();
						}
						else
						{
							// Multiple devices found
							Spinner spinner = (Spinner) pageView.findViewById(R.id.spinner_devices);

							editTextWizardServer.setVisibility(View.GONE);
							spinner.setVisibility(View.VISIBLE);

							// The adapter is rebuilt on every discovery after the first, so the
							// spinner always shows the whole current list.
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(getHostActivity(), android.R.layout.simple_spinner_dropdown_item, discoveredDevices);
							spinner.setAdapter(adapter);

							deviceListShown = true;
						}
					}
				});
		}
	}

	@Override
	public final void onDestroyView()
	{
		// stop listening for discovered devices when the view is destroyed
		((EpgManager) EpgManager.getInstance(getHostActivity())).removeListener(this);
		super.onDestroyView();
	}

	public static List<String> scanNetwork(Activity activity)
	{
		List<String> foundDevices = new ArrayList<String>();

		String baseIP = DeviceClient.getLocalIp();
		if (baseIP != null && baseIP.lastIndexOf(".") > 0)
		{
			baseIP = baseIP.substring(0, baseIP.lastIndexOf(".") + 1);
			for (int i = 1; i < 256; i++)
			{
				if (searchCancelled)
				{
					break;
				}
				String currentIP = baseIP + i;
				EpgManager.logDebug("Search device: " + currentIP);
				try
				{
					InetAddress inetAddress = InetAddress.getByName(currentIP);

					if (inetAddress != null)
					{
						inetAddress.isReachable(50);

						// Whether an address counts as a receiver is decided by isSetTopBox for
						// that address.
						if (DeviceClient.getInstance().isSetTopBox(currentIP, inetAddress))
						{
							EpgManager.logDebug("Receiver found: " + currentIP);
							foundDevices.add(currentIP);

							((EpgManager) EpgManager.getInstance(activity)).notifyListeners("NETWORK_DEVICE_DISCOVERED", currentIP);
						}
					}
				}
				catch (Exception e)
				{
					// A failing address is logged and skipped, so one bad lookup does not end the
					// sweep.
					EpgManager.logDebug("Exception while searching devices: " + e.getMessage());
				}
			}
		}
		return foundDevices;
	}

	/**
	 * The cancelled flag is set only when a task exists; cancel(true) also interrupts the worker
	 * thread. searchRunning is cleared in every case so onComplete can start a fresh scan.
	 */
	private static void cancelSearch()
	{
		if (searchTask != null)
		{
			searchTask.cancel(true);
			searchCancelled = true;
			searchTask = null;
		}
		searchRunning = false;
	}
	
	/**
	 * Returns the page to single-host entry and empties the list, so the next discovery counts
	 * from one again and fills the text field.
	 */
	final void resetDeviceSpinner()
	{
		Spinner spinner = (Spinner) pageView.findViewById(R.id.spinner_devices);
		((EditText)pageView.findViewById(R.id.editTextWizardServer)).setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);
		deviceListShown = false;
		discoveredDevices.clear();
	}

	/**
	 * Stops the scan and any connection check before leaving. It also restores the shared wizard
	 * button to its enabled autodetect state, which a running scan had disabled and retitled.
	 */
	@Override
	public final boolean onPrevious()
	{
		cancelSearch();
		resetDeviceSpinner();
		cancelTasks();
		((EpgManager) EpgManager.getInstance(getHostActivity())).notifyListeners("WIZARD_CHANGE_BUTTON_STATE", true);
		((EpgManager) EpgManager.getInstance(getHostActivity())).notifyListeners("WIZARD_CHANGE_BUTTON_TITLE", getHostActivity().getString(R.string.autodetect));
		return true;
	}

	/**
	 * Returns false on every path; moving on is left to ConnectionCheckTask, which calls goNext
	 * after a successful check.
	 */
	@Override
	public final boolean onNext()
	{
		EpgManager.logDebug("Saving using profile ID " + PreferenceProfiles.getInstance().activeProfile);

		cancelSearch();
		cancelTasks();
		((EpgManager) EpgManager.getInstance(getHostActivity())).notifyListeners("WIZARD_CHANGE_BUTTON_STATE", true);
		((EpgManager) EpgManager.getInstance(getHostActivity())).notifyListeners("WIZARD_CHANGE_BUTTON_TITLE", getHostActivity().getString(R.string.autodetect));

		EditText editTextWizardServer = ((EditText) pageView.findViewById(R.id.editTextWizardServer));
		EditText editTextWizardPassword = ((EditText) pageView.findViewById(R.id.editTextWizardPassword));
		EditText editTextWizardPort = ((EditText) pageView.findViewById(R.id.editTextWizardPort));
		EditText editTextWizardUser = ((EditText) pageView.findViewById(R.id.editTextWizardUser));
		CheckBox checkBoxWizardHTTPS = ((CheckBox) pageView.findViewById(R.id.checkBoxWizardHTTPS));
		CheckBox checkBoxWizardLogin = ((CheckBox) pageView.findViewById(R.id.checkBoxWizardLogin));

		Spinner deviceSpinner = (Spinner) pageView.findViewById(R.id.spinner_devices);

		if (!deviceListShown)
		{
			String host = editTextWizardServer.getText().toString()
					.replace("http://", "")
					.replace("https://", "")
					.trim();

			if (host.length() == 0)
			{
				((EpgManager) EpgManager.getInstance(getHostActivity())).showInfoDialog(R.string.host_empty_title, R.string.host_empty_msg, getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
				return false;
			}

			if ((editTextWizardServer.getText().toString().contains("http://")) || (editTextWizardServer.getText().toString().contains("https://")) || (editTextWizardServer.getText().toString().contains("ftp://")))
				editTextWizardServer.setText(editTextWizardServer.getText().toString()
						.replace("http://", "")
						.replace("https://", "")
						.replace("ftp://", "")
						.trim());

			if (editTextWizardServer.getText().toString().contains("[") && editTextWizardServer.getText().toString().contains("]"))
			{
				// IPv6
			}
			else if (editTextWizardServer.getText().toString().contains(":"))
			{
				editTextWizardServer.setText(editTextWizardServer.getText().toString().substring(0, editTextWizardServer.getText().toString().indexOf(":")));
			}

			PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_host_internal", editTextWizardServer.getText().toString().trim());
		}
		else
		{
			try
			{
				// Device list
				String selectedDevice = (String) deviceSpinner.getSelectedItem();

				// A null or blank spinner selection leaves the previously stored host unchanged.
				if (selectedDevice != null && selectedDevice.trim().length() > 0)
				{
					PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_host_internal", selectedDevice);
				}
			}
			catch (Exception e)
			{
			}
		}

		PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_port_internal", editTextWizardPort.getText().toString().trim());

		// User and password are written only when login is on, so turning login off does not
		// overwrite stored credentials. The password is not trimmed, so its spaces are kept.
		if (checkBoxWizardLogin.isChecked())
		{
			PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_user_internal", editTextWizardUser.getText().toString().trim());
			PreferenceProfiles.getInstance(getHostActivity()).putString("edittext_password_internal", editTextWizardPassword.getText().toString());
		}

		PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_https_internal", checkBoxWizardHTTPS.isChecked());
		PreferenceProfiles.getInstance(getHostActivity()).putBoolean("check_useauthentication_internal", checkBoxWizardLogin.isChecked());

		if (searchTask != null)
		{
			searchTask.cancel(true);
			searchRunning = false;
			searchCancelled = true;
		}

		// The progress dialog returned by showProgress is handed to the task, which dismisses it
		// in onPostExecute.
		connectionTask = new ConnectionCheckTask(getHostActivity(), this, ((EpgManager) EpgManager.getInstance(getHostActivity())).showProgress(R.string.check_connection, getHostActivity()));
		connectionTask.execute();

		return false;
	}

	/**
	 * doInBackground runs checkConnection off the UI thread. onPostExecute then reads the
	 * connected and deviceCount fields that checkConnection left behind, not the returned value.
	 */
	final class ConnectionCheckTask extends AsyncTask
	{
		private int deviceCount;
		private boolean connected = false;
		private final WebInterfaceStep page;
		private final Activity activity;
		private final DialogInterface progressDialog;

		public ConnectionCheckTask(Activity activity, WebInterfaceStep page, DialogInterface progressDialog)
		{
			this.page = page;
			this.activity = activity;
			this.progressDialog = progressDialog;
		}

		/**
		 * Clears the stored webif value first, so a failed fetch leaves it empty rather than
		 * holding a previous receiver's firmware. On success the receiver's firmware string is
		 * stored there.
		 */
		private Boolean checkConnection()
		{
			PreferenceProfiles.getInstance(activity).putString("webif", "");
			Receiver receiver = DeviceClient.getInstance().fetch();

			if (receiver != null)
			{
				PreferenceProfiles.getInstance(activity).putString("webif", receiver.firmware);
			}
			connected = (receiver != null);

			if (connected)
			{
				PreferenceProfiles.getInstance(activity).hideActiveMarker = false;

				// Bouquets fetch
				int profileMode = 0;
				// profileMode is the active profile number when the profile type is Other, and 0
				// otherwise. Bouquets are only loaded for profile 0 or the Other type.
				if (PreferenceProfiles.getInstance(activity).getString("profile_type", "").equals("Other"))
					profileMode = PreferenceProfiles.getInstance(activity).activeProfile;

				if (PreferenceProfiles.getInstance(getHostActivity()).activeProfile == 0
						|| PreferenceProfiles.getInstance(activity).getString("profile_type", "").equals("Other"))
				{
					((EpgManager) EpgManager.getInstance(activity)).updateBouquets(profileMode, false, false);

					if (((EpgManager) EpgManager.getInstance(activity)).isTvhPlayer())
						deviceCount = (((EpgManager) EpgManager.getInstance(activity)).getBouquets()).size();
					else
						deviceCount = (((EpgManager) EpgManager.getInstance(activity)).getBouquets()).size();

					// If the first update yields no bouquets, a second update with the second flag
					// set to true is tried before the count is final.
					if (deviceCount == 0)
					{
						((EpgManager) EpgManager.getInstance(activity)).updateBouquets(profileMode, true, false);

						deviceCount = (((EpgManager) EpgManager.getInstance(activity)).getBouquets()).size();
					}
				}
			}

			return null;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			try
			{
				if (progressDialog != null)
					progressDialog.dismiss();
			}
			catch (Exception e)
			{
				// Ignore
			}

			// This mirrors the case in which checkConnection did not load bouquets, so a zero
			// count fails the check only when bouquets were requested. Example: profile 2 of type
			// External passes on connection alone, while profile 0 with no bouquets fails.
			boolean skipBouqets = (PreferenceProfiles.getInstance(getHostActivity()).activeProfile != 0 && !PreferenceProfiles.getInstance(getHostActivity()).getString("profile_type", "").equals("Other"));

			if (connected && (skipBouqets || deviceCount > 0))
			{
				// Fetch device info
				TaskManager.getInstance(getHostActivity()).addTask(new BasicTask("DeviceInfo", Task.TaskPriority.NORMAL));
				page.resetDeviceSpinner();

				// The digest notice is shown on top of the advance, not instead of it; goNext
				// still runs below.
				if (((EpgManager) EpgManager.getInstance(getHostActivity())).isTvhPlayer() && DeviceClient.getInstance().busy)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
					builder.setTitle(R.string.digest_auth_title);
					builder.setMessage(R.string.digest_auth_msg);
					builder.setPositiveButton(R.string.close, null);
					AlertDialog dialog = builder.create();
					try
					{
						dialog.show();
					}
					catch (Exception e)
					{
						// Ignore
					}
				}

				getHostActivity().goNext();
			}
			else
			{
				// The manager's error text is the default. It is replaced by the no-bouquets text
				// when connected with zero bouquets, or by the underscore warning when not
				// connected and the stored host contains an underscore.
				String messageText = EpgManager.getErrorMessage(getHostActivity());
				if (connected && deviceCount == 0)
					messageText = getHostActivity().getString(R.string.no_bqs_found);

				if (!connected)
				{
					String host = PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_host_internal", "");
					if (host.contains("_"))
						messageText = getHostActivity().getString(R.string.underscore_not_allowed);
				}

				AlertDialog dialog;

				AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), R.style.Theme_ZenroTec_Material_Alert_Dialog_Light);
				builder.setTitle(R.string.connection_failed_msg);
				builder.setMessage(messageText);
				builder.setPositiveButton(R.string.close, null);
				builder.setNeutralButton(R.string.help, new HelpLinkListener(page));
				// The final message text is passed on, so the details view and its support report
				// show the same reason as this dialog.
				builder.setNegativeButton("Details", new DetailsDialogListener(page, deviceCount, connected, messageText));

				dialog = builder.create();
				try
				{
					dialog.show();
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			return checkConnection();
		}
	}

	/**
	 * This value is the stored-port fallback in bindView and the reference the HTTPS listener
	 * compares against.
	 */
	public static String defaultPort()
	{
		return EpgManager.getInstance(getHostActivity()).isTvhPlayer() ? "9981" : "80";
	}

	/**
	 * Resets both search flags, registers this page as a manager listener (removed again in
	 * onDestroyView) and loads the stored profile values into the fields.
	 */
	@Override
	public final void bindView(final View rootView)
	{
		this.buttonVisible = true;
		pageView = rootView;
		DeviceClient.getInstance().resources = getWizardResources();

		searchRunning = false;
		searchCancelled = false;
		int screenWidth = getScreenWidth();
		final EditText editTextWizardServer = ((EditText) rootView.findViewById(R.id.editTextWizardServer));
		final EditText editTextWizardPassword = ((EditText) rootView.findViewById(R.id.editTextWizardPassword));

		Spinner deviceSpinner = (Spinner) rootView.findViewById(R.id.spinner_devices);
		deviceSpinner.getLayoutParams().width = 300;

		// The password field gets 40 percent of the screen width, e.g. 432 pixels on a
		// 1080-pixel-wide screen.
		editTextWizardPassword.getLayoutParams().width = Double.valueOf(screenWidth * 0.4).intValue();

		((EpgManager) EpgManager.getInstance(getHostActivity())).addListener(this);

		final EditText editTextWizardPort = ((EditText) rootView.findViewById(R.id.editTextWizardPort));
		final EditText editTextWizardUser = ((EditText) rootView.findViewById(R.id.editTextWizardUser));
		final CheckBox checkBoxWizardHTTPS = ((CheckBox) rootView.findViewById(R.id.checkBoxWizardHTTPS));
		final CheckBox checkBoxWizardLogin = ((CheckBox) rootView.findViewById(R.id.checkBoxWizardLogin));

		editTextWizardServer.setText(PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_host_internal", ""));
		editTextWizardPort.setText(PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_port_internal", defaultPort()));
		// The stored-user fallback is root, except for the TVH player, where it is empty.
		editTextWizardUser.setText(PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_user_internal", (EpgManager.getInstance(getHostActivity()).isTvhPlayer())? "" : "root"));
		editTextWizardPassword.setText(PreferenceProfiles.getInstance(getHostActivity()).getString("edittext_password_internal", ""));

		checkBoxWizardLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setAuthFieldsVisible(rootView, isChecked);

				if (EpgManager.getInstance(getHostActivity()).isTvhPlayer())
				{
					editTextWizardUser.requestFocus();
				}
				else
				{
					editTextWizardPassword.requestFocus();
				}
			}
		});

		editTextWizardUser.setEnabled(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_useauthentication_internal", false));
		editTextWizardPassword.setEnabled(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_useauthentication_internal", false));
		checkBoxWizardHTTPS.setChecked(PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_https_internal", false));
		boolean useAuth = PreferenceProfiles.getInstance(getHostActivity()).getBoolean("check_useauthentication_internal", false);
		// setChecked only notifies the listener when the state changes, so setAuthFieldsVisible is
		// called directly to match the stored state on every bind.
		checkBoxWizardLogin.setChecked(useAuth);
		setAuthFieldsVisible(rootView, useAuth);

		// This listener is attached after the stored HTTPS state is applied, so loading the page
		// does not rewrite the stored port.
		checkBoxWizardHTTPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only default ports are swapped; any custom port is kept. Example: for the TVH
				// player, 9981 becomes 443 when checked and returns to 9981 when unchecked, while
				// 8080 stays 8080 either way.
				if (isChecked && defaultPort().equals(editTextWizardPort.getText().toString()))
				{
					editTextWizardPort.setText("443");
				}
				else
				{
					if (!isChecked && "443".equals(editTextWizardPort.getText().toString()))
					{
						editTextWizardPort.setText(defaultPort());
					}
				}
			}
		});

		TextView textViewDescription = (TextView)rootView.findViewById(R.id.textViewDesciption);

		// The description wording depends on whether the host runs in profile mode with a profile
		// other than 0.
		if (getHostActivity().isProfileMode() && PreferenceProfiles.getInstance(getHostActivity()).activeProfile != 0)
		{
			textViewDescription.setText(getWizardResources().getString(R.string.web_interface_host));
		}
		else
		{
			textViewDescription.setText(getWizardResources().getString(R.string.web_interface_host_internal));
		}

		rootView.requestLayout();
		rootView.invalidate();
		rootView.setVisibility(View.GONE);
		rootView.setVisibility(View.VISIBLE);

		// The autodetect button is offered only while the host is blank and the manager is not the
		// TVH player. The same rule is reapplied on every text change below.
		if (editTextWizardServer.getText().toString().trim().length() == 0)
			updateButtonVisibility(! EpgManager.getInstance(getHostActivity()).isTvhPlayer());
		else
			updateButtonVisibility(false);

		editTextWizardServer.addTextChangedListener(new TextWatcher()
		{
			@Override
			public final void afterTextChanged(Editable s)
			{
				if (editTextWizardServer.getText().toString().trim().length() == 0)
					updateButtonVisibility(! EpgManager.getInstance(getHostActivity()).isTvhPlayer());
				else
					updateButtonVisibility(false);
			}

			@Override
			public final void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}
		});
	}

	/**
	 * Visibility is forced off for a profile id above 0 whose type is External. Listeners are
	 * notified only when visibility actually changes, so repeated keystrokes do not send repeated
	 * events.
	 */
	private void updateButtonVisibility(boolean visible)
	{
		boolean oldButtonVisible = this.buttonVisible;

		if (getHostActivity().getProfileId() > 0
			&& "External".equals(PreferenceProfiles.getInstance(getHostActivity()).getString("profile_type", "")))
			visible = false;

		if (oldButtonVisible != visible)
		{
			this.buttonVisible = visible;
			EpgManager.getInstance(this.getActivity()).notifyListeners("WIZARD_CHANGE_BUTTON_VISIBILITY", this.buttonVisible);
		}
	}

	@Override
	public final void onComplete()
	{
		super.onComplete();

		// Disables and retitles the shared button while searching. Any host already typed is
		// reported first, so it stays selectable alongside the scan results.
		if (!searchRunning)
		{
			searchRunning = true;

			EpgManager.getInstance(this.getActivity()).notifyListeners("WIZARD_CHANGE_BUTTON_STATE", false);
			((EpgManager) EpgManager.getInstance(getHostActivity())).notifyListeners("WIZARD_CHANGE_BUTTON_TITLE", getHostActivity().getString(R.string.button_searching));

			discoveredDevices.clear();

			// Report the currently entered host as a discovered device
			if (pageView != null)
			{
				String host = ((EditText) pageView.findViewById(R.id.editTextWizardServer)).getText().toString().trim();
				if (host != null && host.length() > 0)
					((EpgManager) EpgManager.getInstance(getHostActivity())).notifyListeners("NETWORK_DEVICE_DISCOVERED", host);
			}

			// execute returns the task itself, which is kept so cancelSearch and onNext can cancel
			// it.
			searchTask = new DeviceSearchTask(this).execute();
		}
	}

	/**
	 * onPostExecute re-enables the button and clears the shared search state. AsyncTask does not
	 * call onPostExecute after cancel, so a cancelled scan relies on cancelSearch for that reset.
	 */
	final class DeviceSearchTask extends AsyncTask
	{
		private List<String> foundDevices;
		private WebInterfaceStep page;

		public DeviceSearchTask(WebInterfaceStep page)
		{
			this.page = page;
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// A previous cancel leaves the flag true; resetting it here stops the new sweep from
			// quitting at its first address.
			searchCancelled = false;
			foundDevices = scanNetwork(getHostActivity());
			return null;
		}

		@Override
		protected final void onPostExecute(Object param)
		{
			((EpgManager) EpgManager.getInstance(getHostActivity())).notifyListeners("WIZARD_CHANGE_BUTTON_STATE", true);
			((EpgManager) EpgManager.getInstance(getHostActivity())).notifyListeners("WIZARD_CHANGE_BUTTON_TITLE", getHostActivity().getString(R.string.autodetect));
			searchTask = null;
			searchRunning = false;
			searchCancelled = false;
		}
	}

	/**
	 * A cancelled task skips onPostExecute, so no wizard advance or failure dialog follows a
	 * cancel here.
	 */
	private void cancelConnectionCheck()
	{
		try
		{
			if (connectionTask != null && !connectionTask.isCancelled())
			{
				connectionTask.cancel(true);
				connectionTask = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Adds the connection check to the base cancellation; onPrevious and onNext call this before
	 * leaving or starting a new check.
	 */
	@Override
	public final void cancelTasks()
	{
		super.cancelTasks();
		cancelConnectionCheck();
	}

	@Override
	public final int getLayoutResId()
	{
		return R.layout.wizard_02_webinterface;
	}
}

package de.zenrotec.dreamepg.widget.prime;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.adapters.BouquetSpinnerAdapter;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.model.Bouquet;
import de.zenrotec.dvbc.player.R;

/**
 * Configuration screen for one prime-time widget instance; its settings are stored per widget id.
 */
public final class PrimeConfigActivity extends Activity {

	int appWidgetId;

	/**
	 * Returns a Boolean for "picon", defaulting to true, and a String or null for every other
	 * setting. Keys are "prime_" plus the setting name plus the widget id.
	 */
	public static Object loadSetting(final Context context, final int appWidgetId, final String setting) {
		final SharedPreferences prefs = context.getSharedPreferences("de.zenrotec.dreamepg.widget.prime.PrimeWidgetProvider", 0);
		if (setting.equals("picon"))
			return prefs.getBoolean("prime_" + setting + appWidgetId, true);
		else {
			final String result = prefs.getString("prime_" + setting + appWidgetId, null);
			if (null != result)
				return result;
			else
				return null;
		}
	}

	private Spinner bouquetSpinner;

	private BouquetSpinnerAdapter bouquetAdapter;

	private RadioButton piconRadio;

	View.OnClickListener saveListener;

	/** Called when the activity is first created. */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceProfiles.getInstance(getBaseContext());

		setTitle(getResources().getString(R.string.widget_configure_prime_title));

		// Set the result to CANCELED. This will cause the widget host to cancel out of the widget
		// placement if they press the back button.
		setResult(RESULT_CANCELED);

		// Set the view layout resource to use.
		setContentView(R.layout.widget_prime_configure);

		piconRadio = (RadioButton) this.findViewById(R.id.radioButtonPicons);

		bouquetSpinner = (Spinner) findViewById(R.id.spinnerBouquetSelection);
		bouquetAdapter = new BouquetSpinnerAdapter(bouquetSpinner, this, android.R.layout.simple_spinner_item, false);
		bouquetSpinner.setAdapter(bouquetAdapter);

		// Stores the bouquet (by its reference, which the factory looks up) and the picon choice
		// for this widget, updates the widget and hands the id back to the host.
		saveListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Context context = PrimeConfigActivity.this;
				final Bouquet bouquet = EpgManager.getInstance(context).findBouquetByName(bouquetAdapter.getNameAt(bouquetSpinner.getSelectedItemPosition()));
				final SharedPreferences.Editor prefs = context.getSharedPreferences("de.zenrotec.dreamepg.widget.prime.PrimeWidgetProvider", 0).edit();
				prefs.putString("prime_bq" + appWidgetId, bouquet != null ? bouquet.reference : null);
				prefs.putBoolean("prime_picon" + appWidgetId, piconRadio.isChecked());
				prefs.commit();

				final Intent update = new Intent(context, PrimeWidgetProvider.class);
				update.setAction("de.zenrotec.dreamepg.widget.prime.CONFIGURATION_CHANGED");
				context.sendBroadcast(update);

				final Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		};

		// Bind the action for the save button.
		findViewById(R.id.buttonSave).setOnClickListener(saveListener);

		// Find the widget id from the intent.
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			// Without extras appWidgetId stays at the field default of 0, which is not
			// INVALID_APPWIDGET_ID, so the check below will not finish.
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
	}
}

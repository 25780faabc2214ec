/*
 * Configuration screen for the picon-button stream widget: it reads the widget id from the
 * launching intent, lets the user pick a bouquet and a picon count, and on save stores both in
 * shared preferences keyed by that id. It then broadcasts CONFIGURATION_CHANGED to
 * StreamButtonsWidgetFullProviderPlayer, which reads the values back through the static
 * loadBouquet and loadPiconCount. Finally it pushes a first layout chosen from the count and
 * returns RESULT_OK with the id. Saving only goes ahead for premium users; otherwise a dialog is
 * shown and the screen stays open.
 */
package de.zenrotec.dreamepg.widget.stream;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Spinner;

import de.zenrotec.dreamepg.AdManager;
import de.zenrotec.dreamepg.PreferenceProfiles;
import de.zenrotec.dreamepg.adapters.BouquetSpinnerAdapter;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

public class StreamButtonsWidgetConfigurePlayer extends Activity
{

	private Spinner piconCountSpinner;
	private BouquetSpinnerAdapter bouquetAdapter;
	private Spinner bouquetSpinner;

	/**
	 * Id of the widget being configured, taken from EXTRA_APPWIDGET_ID in onCreate; it keys both
	 * stored preferences and the result intent.
	 */
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		PreferenceProfiles.getInstance(this.getBaseContext());

		this.setTitle(this.getResources().getString(R.string.widget_configure_stream_title));

		// Set before anything else so that leaving without saving, or the early finish below,
		// reports a cancelled configuration and the widget host does not add the widget.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.widget_stream_buttons_configure);

		bouquetSpinner = (Spinner) this.findViewById(R.id.spinnerBouquetSelection);
		piconCountSpinner = (Spinner) this.findViewById(R.id.spinnerPiconCount);

		bouquetAdapter = new BouquetSpinnerAdapter(bouquetSpinner, this, android.R.layout.simple_spinner_item, false);
		bouquetSpinner.setAdapter(bouquetAdapter);

		this.findViewById(R.id.buttonSave).setOnClickListener(saveClickListener);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// finish() only schedules the close, so onCreate still runs to its end with an invalid id.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			finish();
		}

		// Index 2 is the preselected picon count; the string stored at save time is whatever entry
		// is selected then.
		piconCountSpinner.setSelection(2);
	}

	View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			final Context context = StreamButtonsWidgetConfigurePlayer.this;

			// Without premium the dialog is the only effect: nothing is saved, the result stays
			// RESULT_CANCELED and the activity remains open.
			if (!AdManager.getInstance().isPremium())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.only_premium_title);
				builder.setMessage(R.string.only_premium_widget);

				builder.setPositiveButton(R.string.ok, null);
				AlertDialog dlg = builder.create();

				// Any exception from show() is only logged; the method still returns without
				// saving.
				try
				{
					// Show dialog
					dlg.show();
				}
				catch (Exception e)
				{
					EpgManager.logError("Exception", e);
				}

				return;

			}

			// Store the selected bouquet and picon count for this widget
			String widgetText = bouquetAdapter.getNameAt(bouquetSpinner.getSelectedItemPosition());

			// The spinner items are strings compared below against "12", "9", "6" and "3"; the
			// same string is stored and later parsed by loadPiconCount.
			String piconCount = (String) piconCountSpinner.getSelectedItem();

			saveSettings(context, appWidgetId, widgetText, piconCount);

			// Default for any count other than 12, 9, 6 or 3; the provider's onUpdate repeats this
			// mapping, so the two must be changed together.
			int layoutId = R.layout.widget_zap_layout_5;

			// Broadcast update intent
			Intent intent = new Intent(context, StreamButtonsWidgetFullProviderPlayer.class);
			intent.setAction("de.zenrotec.dreamepg.widget.streambuttons.CONFIGURATION_CHANGED");
			// The provider ignores this "id" extra and refreshes every widget it owns.
			intent.putExtra("id", appWidgetId);
			context.sendBroadcast(intent);

			// Update widget layout
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

			// Example: selecting "9" picks widget_zap_layout_3; these bare RemoteViews carry no
			// picons or click handlers of their own.
			if ("12".equals(piconCountSpinner.getSelectedItem()))
				layoutId = R.layout.widget_zap_layout_4;
			else if ("9".equals(piconCountSpinner.getSelectedItem()))
				layoutId = R.layout.widget_zap_layout_3;
			else if ("6".equals(piconCountSpinner.getSelectedItem()))
				layoutId = R.layout.widget_zap_layout_2;
			else if ("3".equals(piconCountSpinner.getSelectedItem()))
				layoutId = R.layout.widget_zap_layout_1;

			RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
			appWidgetManager.updateAppWidget(appWidgetId, views);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The host keeps the widget only when it gets RESULT_OK together with the same widget
			// id.
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};

	// Write the bouquet and picon count to the SharedPreferences object for this widget
	static void saveSettings(Context context, int appWidgetId, String text, String count)
	{
		// Keys are a prefix plus the widget id, e.g. widget 42 uses "stream_btn_bq42" and
		// "stream_btn_count42"; commit writes synchronously, so the values are in place before the
		// caller broadcasts the update.
		SharedPreferences.Editor prefs = context.getSharedPreferences("de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetProvider", 0).edit();
		prefs.putString("stream_btn_bq" + appWidgetId, text);
		prefs.putString("stream_btn_count" + appWidgetId, count);
		prefs.commit();
	}

	// Read the bouquet saved for this widget, or null if there is none
	static String loadBouquet(Context context, int appWidgetId)
	{
		SharedPreferences prefs = context.getSharedPreferences("de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetProvider", 0);
		String titleValue = prefs.getString("stream_btn_bq" + appWidgetId, null);
		if (titleValue != null)
		{
			return titleValue;
		}
		else
		{
			return null;
		}
	}

	// Read the picon count saved for this widget, or 3 if there is none
	static int loadPiconCount(Context context, int appWidgetId)
	{
		SharedPreferences prefs = context.getSharedPreferences("de.zenrotec.dreamepg.widget.stream.StreamButtonsWidgetProvider", 0);
		// A stored value that is not a number makes Integer.valueOf throw NumberFormatException;
		// values written by saveSettings come straight from the spinner.
		String titleValue = prefs.getString("stream_btn_count" + appWidgetId, null);
		if (titleValue != null)
		{
			return Integer.valueOf(titleValue);
		}
		else
		{
			return 3; // Default
		}
	}

}

/*
 * Configuration screen for the single-service stream widget: it takes the widget id from the
 * launching intent, lets the user pick a service, and on save stores the choice under
 * PREF_STREAM_SERVICE plus the id in StreamWidgetProviderPlayer's preferences file. It then
 * broadcasts ACTION_WIDGET_CONFIGURE so the provider rebuilds its widgets through loadStream,
 * pushes the bare stream layout and returns RESULT_OK with the id. Non-premium users only see a
 * dialog and nothing is stored.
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
import de.zenrotec.dreamepg.adapters.ServiceSpinnerAdapter;
import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dvbc.player.R;

public class StreamWidgetConfigurePlayer extends Activity
{

	private ServiceSpinnerAdapter streamAdapter;
	private Spinner streamSpinner;

	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no id, which makes onCreate close the
	 * activity.
	 */
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		PreferenceProfiles.getInstance(this.getBaseContext());

		this.setTitle(this.getResources().getString(R.string.widget_configure_stream_title));

		// Set first so that leaving without saving reports a cancelled configuration and the host
		// does not add the widget.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.widget_stream_configure);

		streamSpinner = (Spinner) this.findViewById(R.id.spinnerStreamSelection);

		streamAdapter = new ServiceSpinnerAdapter(null, this, this, android.R.layout.simple_spinner_item, null, true);
		streamSpinner.setAdapter(streamAdapter);

		this.findViewById(R.id.buttonSave).setOnClickListener(saveClickListener);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// Without a valid id there is no widget to configure, so the activity closes.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			finish();
		}
	}

	View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			final Context context = StreamWidgetConfigurePlayer.this;

			// Without premium the dialog is the only effect: the result stays RESULT_CANCELED and
			// the screen remains open.
			if (!AdManager.getInstance().isPremium())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.only_premium_title);
				builder.setMessage(R.string.only_premium_widget);

				builder.setPositiveButton(R.string.ok, null);
				AlertDialog dlg = builder.create();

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

			// Store the selected service for this widget
			String widgetText = streamAdapter.getServiceName(streamSpinner.getSelectedItemPosition());

			// The value from getServiceName is what the provider later passes to findServiceByRef
			// and getPicon as a service reference.
			saveStream(context, appWidgetId, widgetText);

			// Broadcast update intent
			Intent intent = new Intent(context, StreamWidgetProviderPlayer.class);
			intent.setAction(StreamWidgetProviderPlayer.ACTION_WIDGET_CONFIGURE);
			// The provider ignores this extra and refreshes all of its widgets.
			intent.putExtra("id", appWidgetId);
			context.sendBroadcast(intent);

			// Update widget layout
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

			// A plain layout without labels or click handler; the provider's onUpdate, triggered
			// by the broadcast above, sets those.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stream_layout);
			appWidgetManager.updateAppWidget(appWidgetId, views);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The host keeps the widget only when it receives RESULT_OK with the same widget id.
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};

	// Write the service reference to the SharedPreferences object for this widget;
	// an empty one stands for the current service
	static void saveStream(Context context, int appWidgetId, String text)
	{
		SharedPreferences.Editor prefs = context.getSharedPreferences(StreamWidgetProviderPlayer.WIDGET_PREFERENCES_NAME, 0).edit();
		// A null or empty selection is stored as SVCREF_CURRENT, for which the provider skips the
		// service lookup but still wires the click with that value.
		if (text == null || text.length() == 0)
			text = StreamWidgetProviderPlayer.SVCREF_CURRENT;

		// Key example: widget 7 is stored as "stream_svc7"; commit writes synchronously before the
		// caller's broadcast.
		prefs.putString(StreamWidgetProviderPlayer.PREF_STREAM_SERVICE + appWidgetId, text);
		prefs.commit();
	}

	// Read the service reference saved for this widget, or null if there is none
	static String loadStream(Context context, int appWidgetId)
	{
		SharedPreferences prefs = context.getSharedPreferences(StreamWidgetProviderPlayer.WIDGET_PREFERENCES_NAME, 0);
		// A widget never saved yields null, which onUpdate treats as unconfigured and leaves
		// untouched.
		String titleValue = prefs.getString(StreamWidgetProviderPlayer.PREF_STREAM_SERVICE + appWidgetId, null);
		if (titleValue != null)
		{
			return titleValue;
		}
		else
		{
			return null;
		}
	}

}

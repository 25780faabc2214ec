/*
 * Gives the widget host a new PrimeRemoteViewsFactory for each request, built on the application
 * context and the request's intent.
 */
package de.zenrotec.dreamepg.widget.prime;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class PrimeRemoteViewsService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(final Intent intent) {
		return new PrimeRemoteViewsFactory(this.getApplicationContext(), intent);
	}
}

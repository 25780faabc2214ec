/*
 * When executed with a Context, broadcasts PROVIDER_RELOAD with a null payload to EpgManager
 * listeners.
 */
package de.zenrotec.dreamepg.tasks;

import android.content.Context;

import de.zenrotec.dreamepg.api.EpgManager;

public final class ProviderReloadTask extends Task {

	public ProviderReloadTask(String name, TaskPriority priority) {
		super(name, priority);
	}

	@Override
	public final void execute(Context context) {
		EpgManager.getInstance(context).notifyListeners("PROVIDER_RELOAD", null);
	}
}

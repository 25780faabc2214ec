/*
 * Dialog fragment base whose host activity can be set explicitly: getHostActivity prefers that
 * field and falls back to the attached activity, and getSafeResources resolves resources through
 * it before falling back to the fragment's own.
 */
package de.zenrotec.dreamepg.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.res.Resources;

public class BaseDialogFragment extends DialogFragment {
	public Activity activity;
	
	public final Activity getHostActivity() {
		if (activity==null && getActivity()!=null)
			return getActivity();
		return activity;
	}

	public final Resources getSafeResources() {
		try {
			if (getHostActivity()!=null)
				return getHostActivity().getResources();
		} catch (Exception e) {
		}
		return getResources();
	}

	public final void setHostActivity(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onStart() {
       try {
          super.onStart();
       } catch (Exception e) {
       }
	}
}

package de.zenrotec.dreamepg;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zenrotec.dvbc.player.R;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void runsTheDvbcPlayerVariantOnSdk35() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(35, Build.VERSION.SDK_INT);
        assertEquals("de.zenrotec.dvbc.player", context.getPackageName());
        assertEquals("10", context.getString(R.string.app_version_code));
    }
}

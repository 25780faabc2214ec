/*
 * Hosts a step-by-step wizard: onCreate picks a PageGroup from the intent extras, hands its pages
 * to a FragmentPagerAdapter and wires Back, Next and the action button to the current page's
 * fragment. The static currentPage, kept in step by onPageSelected, is what every button handler
 * and updateButtons index into. Pages call back through the static getInstance (goNext,
 * goToFinish, startDataUpdate, hideKeyboard) and through EpgManager property events that restyle
 * the action button. Subclasses swap the page group, the main screen and the update service
 * through the three protected factory methods.
 */
package de.zenrotec.dreamepg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;

import com.heinrichreimersoftware.materialintro.view.FadeableViewPager;

import de.zenrotec.dreamepg.api.EpgManager;
import de.zenrotec.dreamepg.wizardpager.core.PageGroup;
import de.zenrotec.dreamepg.wizardpager.core.WizardPage;
import de.zenrotec.dreamepg.wizardpager.pages.DeviceDiscoveryPage;
import de.zenrotec.dreamepg.wizardpager.ui.WizardFragment;
import de.zenrotec.dvbc.player.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * The wizard host: shows the pages of a page group in a pager with Back, Next and the page's
 * action button. The intent extras choose the pages (Settings, ProfileMode, NewProfile, ProfileID,
 * StreamMode).
 */
public class WizardActivityMaterial extends AppCompatActivity implements PropertyChangeListener {
    /**
     * Static so pages reach the running wizard through getInstance; the most recently created
     * wizard wins.
     */
    private static WizardActivityMaterial instance;
    /**
     * Index of the page on screen; public and static so pages can read it, but only onCreate and
     * showPage assign it.
     */
    public static int currentPage = 0;
    /**
     * Both are read from the intent on every onCreate, so a second wizard overwrites the values of
     * the first.
     */
    private static boolean newProfile = false;
    private static int profileId = 0;

    protected List<WizardPage> pages;
    protected FadeableViewPager pager;
    private Button backButton;
    private Button nextButton;
    private Button actionButton;

    public static WizardActivityMaterial getInstance() {
        return instance;
    }

    public static boolean isNewProfile() {
        return newProfile;
    }

    public static int getProfileId() {
        return profileId;
    }

    public static void setProfileId(int id) {
        profileId = id;
    }

    public static void clearNewProfile() {
        newProfile = false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(EpgManager.applyLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so getInstance already returns this activity while the
        // base class restores state.
        instance = this;
        EpgManager.getInstance(this).applyTheme(this);
        super.onCreate(savedInstanceState);

        newProfile = getIntent().getBooleanExtra("NewProfile", false);
        profileId = getIntent().getIntExtra("ProfileID", 0);
        // Reset because the field is static and would otherwise keep the page of an earlier
        // wizard; the pager starts at item 0.
        currentPage = 0;

        setContentView(R.layout.activity_wizard);
        pager = (FadeableViewPager) findViewById(R.id.mi_pager);
        backButton = (Button) findViewById(R.id.mi_button_back);
        nextButton = (Button) findViewById(R.id.mi_button_next);
        actionButton = (Button) findViewById(R.id.neutral_button_right);

        // The page list is built once and stays fixed; the adapter asks it for fragments and its
        // size, and updateButtons needs it to hold at least one page.
        pages = createPageGroup().collectPages();
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position).getFragment();
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        // Page changes from swipes, Back and goNext all pass through here, which keeps currentPage
        // and the buttons in step.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WizardFragment fragment = pages.get(currentPage).getFragment();
                // goNext runs only when the fragment's onNext returns true; on false the page
                // stays.
                if (fragment.onNext())
                    goNext();
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pages.get(currentPage).performAction();
            }
        });

        // Registered here and removed in onDestroy; the action button events of propertyChange
        // arrive through this listener.
        EpgManager.getInstance(this).addListener(this);
        updateButtons();
    }

    /**
     * The pages: a profile, streaming or shortened wizard from the settings, else the full one.
     */
    protected PageGroup createPageGroup() {
        // Checked in this order, so StreamMode wins over ProfileMode and ProfileMode over
        // Settings; e.g. Settings and ProfileMode both true give the profile wizard.
        if (getIntent().getBooleanExtra("StreamMode", false))
            return new SetupWizardStreaming(this);
        if (isProfileMode())
            return new SetupWizardProfile(this);
        if (getIntent().getBooleanExtra("Settings", false))
            return new SetupWizardShort(this);
        return new SetupWizardFull(this);
    }

    protected Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    protected Class<?> getUpdateServiceClass() {
        return BackgroundService.class;
    }

    private void showPage(int position) {
        currentPage = position;
        updateButtons();
        WizardFragment fragment = pages.get(position).getFragment();
        // Skipped while the fragment has no view yet, so onShowPage only ever gets a created view.
        if (fragment.getView() != null)
            fragment.onShowPage(fragment.getView());
    }

    /**
     * Back is shown after the first page; the action button shows the page's label when the page
     * has one. A page that is not required may be left by swiping.
     */
    private void updateButtons() {
        WizardPage page = pages.get(currentPage);
        backButton.setVisibility(currentPage > 0 ? View.VISIBLE : View.INVISIBLE);
        actionButton.setVisibility(page.actionButtonVisible ? View.VISIBLE : View.GONE);
        // Re-enabled on every page change, which undoes a WIZARD_CHANGE_BUTTON_STATE false sent by
        // the previous page.
        actionButton.setEnabled(true);
        // setText(int) takes order as a string resource id; with 0 the button keeps whatever text
        // it had before.
        if (page.order != 0)
            actionButton.setText(page.order);
        // unlockSlide lifts this block only until the next updateButtons call sets it again.
        pager.setSwipeRightEnabled(!page.required);
    }

    @Override
    public void onBackPressed() {
        if (currentPage > 0) {
            // onPrevious may refuse, and then the page stays; on the first page Back goes to the
            // system, which closes the wizard.
            if (pages.get(currentPage).getFragment().onPrevious())
                pager.setCurrentItem(currentPage - 1);
        } else
            super.onBackPressed();
    }

    public boolean isProfileMode() {
        return getIntent().getBooleanExtra("ProfileMode", false);
    }

    public boolean isExternal() {
        return "External".equals(PreferenceProfiles.getInstance(this).getString("profile_type", ""));
    }

    /**
     * Moves to the next page; past the last page the wizard closes.
     */
    public void goNext() {
        // With 4 pages, Next on page 2 moves to page 3, and Next on page 3 finishes the activity.
        if (currentPage < pages.size() - 1)
            pager.setCurrentItem(currentPage + 1);
        else
            finish();
    }

    public void goToFinish() {
        // Only moves the pager; onPageSelected then updates currentPage and the buttons.
        pager.setCurrentItem(pages.size() - 1);
    }

    public void unlockSlide() {
        pager.setSwipeRightEnabled(true);
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // Does nothing when no view has focus, because the window token comes from the focused
        // view.
        if (view != null)
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A wizard opened from the settings closes when it is done.
     */
    public boolean shouldFinish() {
        return getIntent().getBooleanExtra("Settings", false);
    }

    public void openMainScreen() {
        EpgManager.restarting = false;
        Intent intent = new Intent(this, getMainActivityClass());
        // CLEAR_TOP reuses a main screen already in the back stack and drops what lies above it;
        // the wizard also finishes itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the device list of the Android TV search again after a device was entered by hand.
     */
    public void refreshDevices() {
        View view = pages.get(currentPage).getFragment().getView();
        // Acts only when the current page's layout has the device list; the adapter set is the
        // shared static one of DeviceDiscoveryPage.
        if (view != null && view.findViewById(R.id.ListViewDevices) != null)
            ((ListView) view.findViewById(R.id.ListViewDevices)).setAdapter(DeviceDiscoveryPage.deviceAdapter);
    }

    /**
     * Ends the setup: marks it complete, starts the data update and opens the main screen.
     */
    public void startDataUpdate() {
        // The flags are stored first; then one service start asks for bouquets, EPG and timers
        // together, and openMainScreen ends the wizard.
        PreferenceProfiles.getInstance(this).putBoolean("setup_complete", true);
        PreferenceProfiles.getInstance(this).hideActiveMarker = false;

        Intent intent = new Intent(this, getUpdateServiceClass());
        intent.putExtra("UPDATE_BOUQUETS", true);
        intent.putExtra("UPDATE_EPG", true);
        intent.putExtra("UPDATE_TIMER", true);
        startService(intent);

        openMainScreen();
    }

    /**
     * The pages change the action button through WIZARD_CHANGE_BUTTON_STATE, _TITLE and
     * _VISIBILITY.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Every change is posted with runOnUiThread, so senders need not be on the UI thread; the
        // value must be a Boolean for state and visibility and a String for the title, or the cast
        // fails inside the posted runnable.
        final Object value = event.getNewValue();
        if ("WIZARD_CHANGE_BUTTON_STATE".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionButton.setEnabled((Boolean) value);
                }
            });
        } else if ("WIZARD_CHANGE_BUTTON_TITLE".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionButton.setText((String) value);
                }
            });
        } else if ("WIZARD_CHANGE_BUTTON_VISIBILITY".equals(event.getPropertyName())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionButton.setVisibility((Boolean) value ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        EpgManager.getInstance(this).removeListener(this);
        // Every WizardFragment still attached to the fragment manager is told to cancelTasks
        // before the base class tears down.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof WizardFragment)
                ((WizardFragment) fragment).cancelTasks();
        super.onDestroy();
    }
}

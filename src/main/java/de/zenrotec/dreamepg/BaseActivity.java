/*
 * Gives the platform PreferenceActivity the AppCompat theme, toolbar and menu inflation by routing
 * content, menu, title and life-cycle calls to an AppCompatDelegate that is created on first use.
 * Subclasses call setContentView and getMenuInflater as usual and get AppCompat behaviour. Each
 * override passes the delegate the same step the framework is running, which keeps the delegate's
 * window setup in step with the activity's life cycle.
 */
package de.zenrotec.dreamepg;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * PreferenceActivity with the AppCompat look: every window call goes through an
 * AppCompatDelegate, so settings screens get the AppCompat theme and action bar.
 */
public abstract class BaseActivity extends PreferenceActivity {

    private AppCompatDelegate appCompat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory and the delegate's onCreate must run before super.onCreate so that
        // views inflated from then on become their AppCompat versions. Views already inflated at
        // that point would be missed.
        getAppCompat().installViewFactory();
        getAppCompat().onCreate(savedInstanceState);
        // The framework's onCreate runs after the delegate's. The lifecycle methods below call the
        // framework first and then the delegate.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getAppCompat().onPostCreate(savedInstanceState);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getAppCompat().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        getAppCompat().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getAppCompat().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompat().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompat().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getAppCompat().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getAppCompat().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getAppCompat().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getAppCompat().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getAppCompat().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Does not call super. The delegate rebuilds the menu through its own action bar.
        getAppCompat().invalidateOptionsMenu();
    }

    public AppCompatDelegate getAppCompat() {
        if (appCompat == null) {
            // Created by whichever override runs first. The null callback means no custom
            // AppCompat callback is attached.
            appCompat = AppCompatDelegate.create(this, null);
        }
        return appCompat;
    }
}

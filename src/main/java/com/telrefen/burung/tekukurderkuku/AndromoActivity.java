/*
 * Gives every screen one start-up sequence. onCreate has the subclass build its views, then finds
 * the toolbar and, when the subclass enables it, makes it the action bar, with an up arrow if
 * isParentReachable says so. onPostCreate then resolves colorPrimary from the theme and passes it
 * to onToolbarSwatchReady. Subclasses supply the layout and the answers to the abstract questions,
 * and NavigationHelper offers one way to answer isParentReachable from getParentClassNamesArray.
 */
package com.telrefen.burung.tekukurderkuku;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through setContentView(), puts the toolbar in
 * place as the action bar, titles it and hands its colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class NavigationHelper {

        /**
         * True when the screen's parent class list names a class other than the screen itself.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            // Each entry is a simple class name, compared as package name + "." + entry against
            // the screen's full class name; for a screen whose class is <package>.Main, parents
            // {"Main"} give false and {"Main", "Home"} give true at "Home", and an empty array
            // gives false.
            String[] parents = activity.getParentClassNamesArray();
            String name = activity.getClass().getName();
            for (String parent : parents) {
                if (!name.equals(activity.getPackageName() + "." + parent)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be set before the lookup below, or findViewById finds no
        // toolbar.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            // setSupportActionBar has just installed the toolbar, so getSupportActionBar is not
            // null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The toolbar colours are handed on once the screen's own onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called with the toolbar's primary colour (-1 when unknown) and an accent colour (-1 for the
     * toolbar theme's own foreground).
     */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        // Only the menu is passed on; inflater and showDefaultItems are left to overriding
        // screens.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads may load after the screen is shown; no ad is loaded here.
     */
    public void onDelayedAdLoad() {
    }
}

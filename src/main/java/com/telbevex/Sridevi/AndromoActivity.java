package com.telbevex.Sridevi;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. onCreate sets the screen's content view through the setContentView() hook
 * and installs the support Toolbar with id toolbar as the action bar, so setToolbarTitle works
 * right after super.onCreate. Up goes to the first class of getParentClassNamesArray() when that
 * class is not this screen and the parent is reachable (or the screen is a detail screen).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a theme family is available: "material" needs Lollipop or later.
     */
    static class ActivityHelper {

        boolean supportsTheme(Context context, String theme) {
            return "material".equals(theme) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    /** Sets the screen's layout; it must hold a Toolbar with id toolbar. */
    protected abstract void setContentView();

    /** Toolbar colour and title colour, -1 for "take them from the toolbar theme". */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleColor);

    protected abstract boolean getHandleCustomWindowColor();

    /** The analytics hooks stay for the screens; no analytics library is built in. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null && getParentClassName() != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * The screens build their menu with inflater and return this. The base has no items of its own
     * (detailMenu, false from every screen, adds none), so it only lets the menu show.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = getParentClassName();

        if (item.getItemId() == android.R.id.home && parent != null) {
            Intent intent = new Intent().setClassName(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class of the parent array, or null when there is none, it is this screen, or it is
     * not reachable from a top-level screen.
     */
    private String getParentClassName() {
        String[] parents = getParentClassNamesArray();

        if (parents == null || parents.length == 0 || parents[0].equals(getClass().getName())
                || !(isDetailActivity() || isParentReachable())) {
            return null;
        }

        return parents[0];
    }
}

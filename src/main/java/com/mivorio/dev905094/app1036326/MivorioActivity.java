package com.mivorio.dev905094.app1036326;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: it sets the screen's content through the setContentView() hook,
 * titles the action bar, navigates up to the parent screen, hands the bar's colours to
 * onToolbarSwatchReady and calls onDelayedAdLoad a moment after the screen starts.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 1000;
    private final Handler adHandler = new Handler();
    /**
     * This is kept in a field so that onDestroy can remove the very same Runnable.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Whether the parent screen can be reached with the up button. */
    protected boolean isParentReachable() {
        return true;
    }

    /** Class names of the parent screens; up navigation goes to the first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A detail screen goes up by closing itself, back to the screen that opened it. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /** Gets the bar's background colour and its text colour; -1 stands for none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            // Up is shown only when a parent is reachable and at least one parent class name is
            // given.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
        }
        // onDelayedAdLoad runs one second after onCreate, on the thread that made the Handler.
        adHandler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own views exist only now, after its onCreate.
        if (!getHandleCustomWindowColor()) {
            // A text colour of -1 means none. Screens that colour the window themselves get no
            // call here.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onDestroy() {
        // This drops a load still pending, so onDelayedAdLoad never runs after the screen is
        // destroyed.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Ends a screen's own onCreateOptionsMenu, after it inflated its items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        // The result is AppCompatActivity's own; inflater and showSearch do not affect it.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            // Detail screens, and screens with no parent, just finish and go back to the screen
            // that opened them.
            if (!isDetailActivity() && parents.length > 0) {
                try {
                    Intent intent = new Intent(this, Class.forName(parents[0]));
                    // CLEAR_TOP with SINGLE_TOP brings an existing parent in the task to the
                    // front, closes the screens above it and reuses it rather than making a new
                    // one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    // An unknown class name leaves this screen open and reports the item as
                    // unhandled.
                    return false;
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells which family the screen's theme is of. */
    public static class ThemeHelper {
        /** A "material" theme defines AppCompat's colorPrimary. */
        public boolean isThemeFamily(Context context, String name) {
            // Both must hold: the name "material" and a theme that resolves colorPrimary.
            return "material".equals(name)
                    && context.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }
}

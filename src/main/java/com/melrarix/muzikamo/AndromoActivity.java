package com.melrarix.muzikamo;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens: lays out the subclass's content, sets up its toolbar and tells it
 * the toolbar colours once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app's theme is of a given family, by the theme's resource name.
     */
    public static class ThemeHelper {

        public boolean usesTheme(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Called once the screen is built with the toolbar colour and the vibrant swatch colour; -1
     * means no swatch.
     */
    protected abstract void onToolbarSwatchReady(int paletteColor, int vibrantSwatchRgb);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        if (this.isToolbarEnabled()) {
            Toolbar toolbar = this.findViewById(R.id.toolbar);
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(this.isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from an image here, so there is no swatch.
        this.onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(titleResId);
        } else {
            this.setTitle(titleResId);
        }
    }

    /**
     * Ends the subclass's menu set-up; showAll is meant for screens that show every item.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAll) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the screen may load its ads after its content.
     */
    public void onDelayedAdLoad() {
    }
}

/*
 * Opens a reader item through NewsItemActivity's shared item screen, with an ItemFragment as its
 * content and a label menu action added.
 */
package com.lorvivio.android.newsplus.reader.ui;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.news.ui.NewsItemActivity;
import com.lorvivio.android.newsplus.reader.ui.fragment.ItemFragment;

/**
 * Reader screen of an item: NewsItemActivity hosting an ItemFragment, with the label action.
 * Opened by the item list, the home screens and the widgets; their extras become the fragment's
 * arguments.
 */
public class ItemActivity extends NewsItemActivity {

    @Override
    protected Fragment createFragment() {
        // The cast in onOptionsItemSelected holds because this is the only kind of fragment
        // created here.
        return new ItemFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Shows the label item in the menu the superclass has just built.
        menu.findItem(R.id.menu_tag).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_tag) {
            // mFragment may be null before the fragment exists; the tap is then consumed doing
            // nothing.
            if (mFragment != null) ((ItemFragment) mFragment).addLabel();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

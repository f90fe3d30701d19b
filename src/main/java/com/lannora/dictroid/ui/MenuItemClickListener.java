/*
 * Forwards a menu item's id to the query text field's onTextContextMenuItem and returns whether
 * the field handled it.
 */
package com.lannora.dictroid.ui;

import android.view.MenuItem;

class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {

    final SearchActivity activity;

    MenuItemClickListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return activity.queryEditText.onTextContextMenuItem(item.getItemId());
    }

}

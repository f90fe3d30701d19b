package com.lannora.dictroid.entry;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannora.dictroid.framework.ViewCallback;

/**
 * Produces the views and text used to display an entry.
 */
public interface EntryRenderer {

    /**
     * Creates a view for the entry from the given inflater.
     */
    public View inflateView(final Entry entry, final LayoutInflater inflater,
                            final ViewCallback callback);

    /**
     * @param entry an entry
     * @return the headline to show for this entry
     */
    public CharSequence getHeadline(Entry entry);

    /**
     * Returns the text to show for the entry in the given view.
     */
    public CharSequence formatText(final Entry entry, final TextView view);

    /**
     * @param entry    an entry to be formatted
     * @param isWeb    true if we are targeting a web page
     * @param showKeys true if keys should be shown
     * @return the formatted text
     */
    public CharSequence formatDetail(final Entry entry, final boolean isWeb,
                                     final boolean showKeys, CharSequence previousDetail);

    /**
     * @param entry an entry
     * @return the key text for the entry
     */
    public CharSequence getKeyText(Entry entry);
}

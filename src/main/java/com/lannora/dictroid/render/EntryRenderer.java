package com.lannora.dictroid.render;

import android.content.Context;
import android.widget.TextView;

import com.lannora.dictroid.entry.Entry;

/**
 * Renders an entry by formatting the key and preview/flavor text
 * 
 * @see Entry
 * 
 */
interface EntryRenderer {

	/**
	 * Sets the formatted key and preview text on 'view'
	 * 
	 * @param view
	 *            view used to render entry
	 * @param viewContext
	 *            context (probably) containing view
	 * @param entry
	 *            entry to render
	 */
	public void render(TextView view, Context viewContext, Entry entry);

}

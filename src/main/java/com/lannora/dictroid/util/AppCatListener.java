/*
 * Receives each newly set catalog together with its source, posted through AppCatLoader's Handler.
 */
package com.lannora.dictroid.util;

public interface AppCatListener {

	public void onAppCatLoaded(AppCat appCat, DataSource dataSource);

}

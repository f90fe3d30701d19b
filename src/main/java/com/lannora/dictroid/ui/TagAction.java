/*
 * Actions offered for a tag, each holding its menu label string resource.
 */
package com.lannora.dictroid.ui;

import com.lannora.hanping.app.R;

enum TagAction {
	RENAME(R.string.rename), DELETE(R.string.delete), EXPORT(
			R.string.export_to_TSV_file);
	int stringRes;

	TagAction(int stringRes) {
		this.stringRes = stringRes;
	}
}

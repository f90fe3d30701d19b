/*
 * Fills the About screen's list from the activity's menuItemIds array, where each entry's value is
 * the row's id: negative ids draw section headers and positive ids draw rows with a main label and
 * an optional subtext. getCount, getItemId and isEnabled all read that array, so its length and
 * order decide the list. isEnabled makes headers unclickable and ties id 6 to whether the activity
 * has an updateUri. getView switches on the id to take text from string resources, package info,
 * the activity's text builders or its updateInfos list.
 */
package com.lannora.dictroid.ui;

import android.content.pm.PackageInfo;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannora.dictroid.util.AppInfo;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.hanping.app.R;

class AboutListAdapter extends BaseAdapter {

	/**
	 * Supplies menuItemIds, updateUri, updateInfos, frameworkHelper and the text builders read on
	 * every call.
	 */
	final AboutActivity activity;

	private LayoutInflater inflater;

	public AboutListAdapter(AboutActivity activity) {
		super();
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public boolean hasStableIds() {
		// Ids are the values stored in menuItemIds, so they stay with the item rather than its
		// position.
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Negative ids are headers and never clickable; for example id -2 returns false, while id
		// 6 is clickable only once the activity holds an updateUri.
		long id = getItemId(position);
		if (id < 0)
			return false;
		if (6 == id)
			return activity.updateUri != null;
		return true;
	}

	@Override
	public int getCount() {
		return activity.menuItemIds.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the id from menuItemIds.
		return position;
	}

	@Override
	public long getItemId(int position) {
		Integer id = activity.menuItemIds[position];
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int id = (int) getItemId(position);

		TextView mainView, subView;
		// convertView is never reused: each call inflates either the header layout, whose root is
		// the TextView, or the row layout with its two text views, so subView stays null for
		// headers.
		if (id < 0) {
			mainView = (TextView) (convertView = inflater.inflate(
					R.layout.about_subitem_header, parent, false));
			subView = null;
		} else {
			convertView = inflater.inflate(R.layout.about_list_item, parent,
					false);
			mainView = (TextView) convertView.findViewById(R.id.AboutItemTextView);
			subView = (TextView) convertView.findViewById(R.id.AboutItemSubTextView);
		}

		CharSequence mainText = "";
		String subText = null;
		switch (id) {
		// Header ids -1 to -6 set only the section title and return early, before the subtext code
		// that would touch the null subView.
		case -1:
			int titleStringResId = R.string.application;
			mainView.setText(titleStringResId);
			return convertView;
		case -2:
			titleStringResId = R.string.dictionaries;
			mainView.setText(titleStringResId);
			return convertView;
		case -3:
			titleStringResId = R.string.in_app_billing;
			mainView.setText(titleStringResId);
			return convertView;
		case -4:
			titleStringResId = R.string.voice;
			mainView.setText(titleStringResId);
			return convertView;
		case -5:
			titleStringResId = R.string.handwriting_recognition;
			mainView.setText(titleStringResId);
			return convertView;
		case -6:
			titleStringResId = R.string.about_the_developer;
			mainView.setText(titleStringResId);
			return convertView;
		case 1:
			mainText = com.lannora.dictroid.framework.AppInfo.getAppName(activity.frameworkHelper.appContext);
			// A pro build whose pro features are off (licence refused) shows the downgraded-to-lite
			// note. Otherwise there is no subtext.
			subText = AppUtils.isProBuild(activity)
					&& !activity.frameworkHelper.isPro() ? activity
					.getString(R.string.downgraded_to_lite) : null;
			break;
		case 2:
			mainText = activity.getString(R.string.release_notes);
			// The subtext under the release notes row is this app's own versionName.
			PackageInfo packageInfo = AppUtils.getOwnPackageInfo(activity);
			subText = packageInfo.versionName;
			break;
		case 3:
			mainText = activity.getString(R.string.visit_applications_web_page);
			subText = activity.getString(R.string.app_website_url);
			break;
		case 4:
			mainText = activity.getString(R.string.upgrade_to_pro);
			break;
		case 5:
		{
			// One spannable block lists every entry of updateInfos; the row then hides its subtext
			// view and returns early.
			SpannableStringBuilder updateSpanText = new SpannableStringBuilder();
			for (AppInfo update : activity.updateInfos) {
				SpannableStringBuilder spanned = new SpannableStringBuilder();
				// The title line is built only when title is set, e.g. title "A" with subTitle "B"
				// gives "A (B)", and a versionName is appended after a space.
				if (update.title != null) {
					spanned.append(update.title);
					if (update.subTitle != null)
						spanned.append(" (" + update.subTitle + ")");
					if (update.versionName != null)
						spanned.append(" " + update.versionName);
				}

				StringBuilder sb = new StringBuilder();
				if (update.companyName != null)
					sb.append(update.companyName);
				if (update.companyUrl != null) {
					if (sb.length() > 0)
						sb.append("\n");
					sb.append(update.companyUrl);
				}
				if (update.copyright != null) {
					if (sb.length() > 0)
						sb.append("\n");
					sb.append(update.copyright);
				}
				if (sb.length() > 0) {
					String info = sb.toString().trim();
					if (spanned.length() > 0) {
						spanned.append("\n");
					}
					// The span covers exactly the appended info range, so only those lines are
					// small while the title keeps the default appearance.
					int start = spanned.length();
					spanned.append(info);
					int end = spanned.length();
					spanned.setSpan(new TextAppearanceSpan(activity,
							android.R.style.TextAppearance_Small), start, end,
							0);
				}

				// Entries are separated by a single newline, none before the first.
				if (updateSpanText.length() > 0)
					updateSpanText.append("\n");
				updateSpanText.append(spanned);

			}
			mainView.setText(updateSpanText);
			subView.setVisibility(View.GONE);
			return convertView;
		}
		case 6: // check for updates
			mainText = activity.buildUpdateText();
			break;
		case 7: // purchase status
			mainText = activity.buildPurchaseStatusText();
			break;
		case 8: // scut.gpen
			mainText = activity.getString(R.string.scut_gpen_copyright);
			subText = activity.getString(R.string.scut_gpen_website_url);
			break;
		case 9:
			mainText = activity.getString(R.string.view_more_apps);
			subText = activity.getString(R.string.by_lannora);
			break;
		case 10:
			mainText = activity.getString(R.string.visit_developers_blog);
			subText = activity.getString(R.string.dev_blog_url);
			break;
		case 11:
			mainText = activity.getString(R.string.view_developers_twitter_feed);
			subText = activity.getString(R.string.dev_twitter_url);
			break;
		case 12:
			mainText = activity.getString(R.string.send_email_to_developer);
			subText = activity.getString(R.string.dev_email);
			break;
		default:
			// unknown header ids get no title
			if (id < 0)
				return convertView;
			break;
		}
		mainView.setText(mainText);
		// A row with no subtext hides the second text view with GONE so it takes no space.
		if (subText == null)
			subView.setVisibility(View.GONE);
		else
			subView.setText(subText);
		return convertView;
	}

}

/*
 * Turns the data URI of the BrowseActivity intent into a helper and attaches it to the activity.
 * open checks the intent and the URI, then createHelper dispatches on the parsed section. Stream
 * URIs reuse a live result source looked up by id. Dict URIs that are not queries become a
 * single-entry helper, and other parsed queries go to an IntentFilterHandler. Subclasses supply
 * the target source, the starting position and whether the result is single.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

/**
 * Creates the browse target for the URI of a BrowseActivity intent.
 */
abstract class BrowseHelper {

	static final String TAG = BrowseHelper.class.getSimpleName();

	/**
	 * Creates the result source to browse.
	 */
	abstract com.lannora.dictroid.results.ResultSource getTarget(com.lannora.dictroid.framework.AppFacade dictContext);

	/**
	 * Initial position within the browse target.
	 */
	abstract int getKind();

	/**
	 * Starts this helper for the given activity.
	 */
	abstract void attach(com.lannora.dictroid.framework.AppController appController, BrowseActivity activity);

	/**
	 * Is this helper for a single result?
	 * 
	 * @return
	 */
	abstract boolean isSingle();

	public static void open(BrowseActivity activity) {

		Intent i = activity.getIntent();
		if (i == null) {
			throw new NullPointerException("intent is null");
		}
		Uri uri = i.getData();
		if (uri == null) {
			throw new NullPointerException("intent uri is null");
		}
		com.lannora.dictroid.framework.AppController ac = com.lannora.dictroid.framework.AppController
				.getInstanceWithListener(activity);

		BrowseHelper helper = createHelper(uri, activity);
		if (helper == null) {
			throw new IllegalArgumentException("Unable to create helper for browseContext using uri: " + uri);
		}
		helper.attach(ac, activity);
	}

	private static BrowseHelper createHelper(Uri uri, Activity activity) {
		List<String> pathSegments = uri.getPathSegments();
		// A URI with fewer than two path segments yields null, which open reports as
		// IllegalArgumentException.
		if ((pathSegments == null) || (pathSegments.size() < 2)) {
			return null;
		}

		BrowseHelper helper = null;
		final com.lannora.dictroid.query.SubjectQuery query;
		final com.lannora.dictroid.util.UriSection section = com.lannora.dictroid.util.UriSection.parseSection(uri);
		switch (section) {
		case APP:
			final com.lannora.dictroid.util.UriSubsection subsection = com.lannora.dictroid.util.UriSubsection.parseSubsection(uri);
			switch (subsection) {
			case STREAM:
				return createStreamHelper(uri);
			default:
				query = com.lannora.dictroid.util.UriParser.parseUri(uri);
				break;

			}
			break;
		case DICT:
			query = com.lannora.dictroid.util.UriParser.parseDictQuery(uri);
			// A dict URI that is not a query is tried as an entry URI instead; that may also give
			// null.
			if (query == null) {
				return createUriHelper(uri);
			}
			break;
		case LIST:
			query = com.lannora.dictroid.util.UriParser.parseWordListItem(uri);
			break;
		case WORD:
			query = com.lannora.dictroid.util.UriParser.parseWordUri(uri);
			break;
		// Unknown sections leave query null, so no helper is made.
		default:
			query = null;
		}

		if (query != null)
			helper = new IntentFilterHandler(query, activity);

		return helper;
	}

	private static UriBrowseHelper createUriHelper(Uri uri) {
		com.lannora.dictroid.util.Pair2<Uri, Long> primary = com.lannora.dictroid.util.UriParser.parseEntryUri(uri);
		return primary == null ? null : new UriBrowseHelper(primary.first, primary.second);
	}

	private static ResultsBrowseHandler createStreamHelper(Uri uri) {
		// The fragment holds the start position and the last path segment the weak-ref id; a last
		// segment of 42 with fragment 7 gives id 42 and position 7.
		String posStr = uri.getFragment();
		if (posStr == null) {
			throw new IllegalArgumentException("No fragment for stream pos: " + uri);
		}
		int pos;
		try {
			pos = Integer.parseInt(posStr);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Non-integer fragment for entry id: " + uri);
		}

		String idStr = uri.getLastPathSegment();
		int id;
		try {
			id = Integer.parseInt(idStr);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Non-integer fragment for entry id: " + uri);
		}

		// The stream must still be held and not done, or an IllegalStateException is thrown.
		com.lannora.dictroid.results.ResultSource stream = (com.lannora.dictroid.results.ResultSource) com.lannora.dictroid.framework.AppController.getWeakRef(id);
		if ((stream == null) || stream.isDone()) {
			throw new IllegalStateException("Could not fetch stream: " + id);
		}
		com.lannora.dictroid.manager.DictUtils.currentDict = null;
		return new ResultsBrowseHandler(stream, pos);
	}
}

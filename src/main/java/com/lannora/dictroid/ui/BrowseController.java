/*
 * Holds the state of one browse screen: the result source being browsed, the current position, and
 * the subject whose starred database backs starring and tagging. The constructor takes the subject
 * from the source's dictionary, or from the app facade when there is none. Most starred and tag
 * methods forward straight to that database. playAudio toggles playback, using the subject's
 * recorded audio or falling back to text-to-speech. flushStarred writes pending starred changes
 * inline or on a StarredFlushThread. close aborts an unfinished single-result source and then
 * signals the ready callback.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;

import com.lannora.dictroid.subject.AbstractSubject;
import com.lannora.hanping.app.R;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class BrowseController {

	/**
	 * Static, so it is shared by every controller: once set, the low-volume toast is not shown
	 * again.
	 */
	private static boolean lowVolumeWarned = false;

	/**
	 * Player from the last playAudio call; it is null when nothing was started or after a toggle
	 * stop.
	 */
	private com.lannora.dictroid.util.SyllablePlayer currentPlayer;

	final private com.lannora.dictroid.results.ResultSource browseTarget;

	final BrowseActivity activity;

	private int position;

	private final com.lannora.dictroid.framework.ReadyCallback session;

	private final com.lannora.dictroid.manager.DictContainer library;

	public final com.lannora.dictroid.framework.AppFacade dictContext;

	private final com.lannora.dictroid.framework.AppController toaster;

	final com.lannora.dictroid.framework.StarredDatabase starredMgr;

	private final BrowseHelper helper;
	private final AbstractSubject subject;

	BrowseController(BrowseActivity activity,
			com.lannora.dictroid.results.ResultSource browseTarget, com.lannora.dictroid.framework.AppFacade dictContext, BrowseHelper helper,
			com.lannora.dictroid.framework.ReadyCallback readyCallback) {
		this.activity = activity;
		this.session = readyCallback;
		this.library = browseTarget.getDict();
		this.dictContext = dictContext;
		this.toaster = this.dictContext.getAppConfig();
		this.helper = helper;

		this.browseTarget = browseTarget;
		// The starting position comes from the helper; for example, UriBrowseHelper gives 0.
		this.position = helper.getKind();

		final com.lannora.dictroid.manager.DictContainer dict = this.browseTarget.getDict();
		if (dict != null)
			this.subject = dict.getSubject();
		else
			this.subject = this.dictContext.getCurrentSubject();
		// Throws NullPointerException if neither the dictionary nor the facade yields a subject.
		this.starredMgr = this.subject.getManager();
	}

	public void close() {
		// Only helpers that report a single result abort an unfinished source; otherwise the
		// source is left running.
		if (helper != null && helper.isSingle() && (browseTarget != null) && !browseTarget.isDone()) {
			browseTarget.abort();
		}
		session.onComplete();
		com.lannora.dictroid.framework.AppController.resetAnalytics(activity);
	}

	/**
	 * Returns null once the source is done, so callers need not check isDone themselves.
	 */
	com.lannora.dictroid.results.ResultSource getBrowseTarget() {
		if ((browseTarget != null) && !browseTarget.isDone()) {
			return browseTarget;
		}
		return null;
	}

	int getPosition() {
		return position;
	}

	com.lannora.dictroid.entry.Entry getCurrentEntry() {
		if ((browseTarget == null) || browseTarget.isDone()) {
			return null;
		}
		return browseTarget.getEntry(position);
	}

	public com.lannora.dictroid.framework.ActivityCallback getSubjectData() {
		return subject.getLoader();
	}

	public void stopAudio() {
		if ((currentPlayer != null) && currentPlayer.isPlaying()) {
			currentPlayer.stop();
		}
	}

	public void playAudio(com.lannora.dictroid.entry.Entry entry, com.lannora.dictroid.framework.ActivityCallback activityCallback) {
		// Calling this while audio plays works as a stop toggle: it stops and forgets the player
		// without starting new audio.
		if ((currentPlayer != null) && currentPlayer.isPlaying()) {
			currentPlayer.stop();
			currentPlayer = null;
		}
		else {
			try {
				if (!lowVolumeWarned) {
					final AudioManager audioMgr = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
					// Warns when the music stream is at or below a third of its maximum. For
					// example, volume 5 of 15 gives 5*3=15<=15 and warns, while 6 of 15 does not.
					if ((audioMgr != null) && (audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) * 3 <= audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC))) {
						toaster.showToastRes(R.string.volume_is_low, new Object[0]);
						lowVolumeWarned = true;
					}
				}

				currentPlayer = null;

				// Recorded audio is looked up only when a callback is passed; with null, the entry
				// goes straight to text-to-speech.
				if (activityCallback != null) {
					currentPlayer = entry.getSubject().readEntry(entry.getKey());
				}

				if (currentPlayer != null) {
					currentPlayer.play();

				} else {
					// no recorded audio, so speak the key with text-to-speech
					final String text = entry.getKey().getPrimaryKey();
					// The lower-cased subject code is used as the locale's language.
					final Locale locale = new Locale(entry.getSubject().getSubjectCode().getCode().toLowerCase());
					currentPlayer = new TtsAudioPlayer(this, text, locale);
					currentPlayer.play();
				}
			} catch (com.lannora.dictroid.util.PlaySyllableException pse) {
				com.lannora.dictroid.util.ErrorReporter.logEventNoContext("missingAudio", Collections.singletonMap("syllable", pse.syllable));
				showAudioError();
			}
		}
	}

	private void showAudioError() {
		toaster.showToastRes(R.string.unable_to_play_audio, new Object[0]);
	}

	public long addEntry(com.lannora.dictroid.entry.EntryKey key) {
		return starredMgr.addEntry(key);
	}

	public long addEntryWithValue(com.lannora.dictroid.entry.EntryKey key, String value) {
		return starredMgr.addEntryWithValue(key, value);
	}

	/**
	 * Flushes pending starred changes.
	 * 
	 * @param async
	 *            true if the flush should run on a background thread
	 */
	public void flushStarred(boolean async) {
		// Nothing happens when there are no pending changes, so no thread or write is started
		// needlessly.
		if (starredMgr.hasPendingChanges()) {
			if (async) {
				new StarredFlushThread(this, "starredMgrFlush").start();
			} else {
				starredMgr.flushPending();
			}
		}
	}

	public String formatEntry(com.lannora.dictroid.entry.Entry entry) {
		return entry.getSubject().formatWord(entry);
	}

	public LinkedHashSet getEntryTags(com.lannora.dictroid.entry.Entry entry) {
		return entry.getSubject().getExternalLinks().provideSet(entry.getKey());
	}

	public Cursor queryTags(long entryId) {
		return starredMgr.queryTags(entryId);
	}

	public long getDefaultTagId() {
		return starredMgr.getDefaultTagId();
	}

	public String getTagName(long tagId) {
		return starredMgr.getTagName(tagId);
	}

	public void setDefaultTagId(long tagId) {
		starredMgr.setDefaultTagId(tagId);
	}

	public void setTags(long entryId, Set tagIds) {
		starredMgr.setTags(entryId, tagIds);
	}

	public void updateTagTimestamp(long tagId, long entryId) {
		starredMgr.updateTagTimestamp(tagId, entryId);
	}

	public long createTag(String name) {
		return starredMgr.createTag(name);
	}

	public void renameTag(long tagId, String newName) {
		starredMgr.renameTag(tagId, newName);
	}

	public void deleteTag(long tagId) {
		starredMgr.deleteTag(tagId);
	}

	public void removeEntry(long entryId) {
		starredMgr.removeEntry(entryId);
	}

	public void cancelPendingEntry(com.lannora.dictroid.entry.EntryKey key) {
		starredMgr.cancelPendingEntry(key);
	}

	public com.lannora.dictroid.framework.StarredDatabase getStarredMgr() {
		return starredMgr;
	}

	public boolean canPlay() {
		return toaster.isPro();
	}
}

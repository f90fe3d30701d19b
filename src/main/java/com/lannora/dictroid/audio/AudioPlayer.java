/*
 * Plays a list of audio files in order, optionally preceded by a lead-in clip taken from a raw
 * resource when resourceId is positive. Control runs play → playIndex → playBlank or playFile, and
 * each MediaPlayer's completion listener calls playIndex again with the next index until the index
 * passes the end of the list. Files with the "eem" extension are first decrypted into a
 * timestamp-named mp3 in the cache directory. The package-level fields mediaPlayer, currentIndex,
 * playing, finishedPlayers and lastCompletionTime are shared with the listener classes, which read
 * and update them from their callbacks.
 */
package com.lannora.dictroid.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.lannora.dictroid.crypto.AesDecoder;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.SyllablePlayer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AudioPlayer implements SyllablePlayer {

    static final String TAG = AudioPlayer.class.getSimpleName();

    /**
     * The cache directory is resolved and given a .nomedia marker before any playback, so
     * decrypted temp files always have a home; audioFiles is expected to hold File elements, since
     * playIndex casts each one.
     */
    public AudioPlayer(List audioFiles, Context context, int resourceId) {
        this.context = context;
        cacheDir = resolveCacheDir(context);
        createNoMediaFile(cacheDir, context);
        this.audioFiles = audioFiles;
        this.resourceId = resourceId;
    }

    /**
     * Falls back to the app's files directory when the cache directory is null or absent,
     * reporting the problem first; if neither exists, construction fails with
     * IllegalStateException.
     */
    private static File resolveCacheDir(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null || !cacheDir.exists()) {
            ErrorReporter.logErrorWithDetails("cacheDirNull",
                    null, Collections.singletonMap("cacheDir", String.valueOf(cacheDir)),
                    context);
            cacheDir = context.getFilesDir();
            if (cacheDir == null || !cacheDir.exists()) throw new IllegalStateException("Could not find cache dir or files dir");
        }
        return cacheDir;
    }

    /**
     * On Android, a .nomedia file tells the media scanner to skip the directory, which keeps
     * decrypted mp3s out of the device's media library; a failure to create it is reported, not
     * thrown.
     */
    private static void createNoMediaFile(File cacheDir, Context context) {
        File nomediaFile = new File(cacheDir, ".nomedia");
        if (!nomediaFile.exists()) {
            try {
                cacheDir.mkdirs();
                nomediaFile.createNewFile();
            } catch (IOException e) {
                ErrorReporter.logErrorWithDetails("nomediaFileCreateError",
                        e, Collections.singletonMap("file", String.valueOf(nomediaFile)),
                        context);
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void play() {
        // With an empty list nothing starts and playing stays false.
        if (audioFiles.isEmpty()) return;
        playing = true;
        // Index -1 selects the lead-in clip; BlankCompletionListener then continues at index 0.
        playIndex((resourceId > 0) ? -1 : 0);
    }

    @Override
    public void stop() {
        // The field is cleared before release, so a late callback from the old player finds it is
        // no longer current and does not advance the sequence.
        final MediaPlayer mediaPlayer = this.mediaPlayer;
        this.mediaPlayer = null;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
        }
        releaseAll();
        playing = false;
    }

    /**
     * Returns false only when the index is past the end; that path releases the parked lead-in
     * players and sweeps stale temp mp3s, and callers then clear playing.
     */
    boolean playIndex(int index) {
        boolean played;
        if (index >= audioFiles.size()) {
            Log.i(TAG, "Finished playing audio");
            releaseAll();
            deleteOldCachedFiles();
            played = false;
        } else {
            currentIndex = index;
            if (index < 0) {
                playBlank();
            } else {
                playFile((File) audioFiles.get(index));
            }
            played = true;
        }
        return played;
    }

    /**
     * CachedMp3Filter accepts only mp3 files whose base name is a millisecond timestamp more than
     * ten seconds old, so a temp file still in use is left alone.
     */
    private void deleteOldCachedFiles() {
        final File[] oldMp3s = AppUtils.listFilesSafe(cacheDir, new CachedMp3Filter(this));
        for (File oldMp3 : oldMp3s) {
            try {
                Log.d(TAG, "Deleting old cached mp3: " + oldMp3);
                oldMp3.delete();
            } catch (Exception e) {
                ErrorReporter.logErrorWithDetails("deleteCachedMp3Error",
                        e, Collections.singletonMap("mp3File", String.valueOf(oldMp3)),
                        context);
            }
        }
    }

    private void releaseAll() {
    	for (MediaPlayer player : finishedPlayers) {
    		player.release();
    	}
    	finishedPlayers.clear();
	}

	private void playBlank() {
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(resourceId);
        final MediaPlayer.OnCompletionListener completionListener = new BlankCompletionListener(this);
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            mediaPlayer = player;
        	player.setOnCompletionListener(completionListener);
        	player.setOnErrorListener(new BlankErrorListener(this));
        	// The descriptor is closed right after setDataSource, which has already taken the file
        	// region it needs.
        	player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        	afd.close();
			player.prepare();
			player.start();
		} catch (IOException e) {
            ErrorReporter.logErrorWithDetails("blankAudioPrepareError",
                    e, null, context);
			// A player that failed to prepare is pushed through the completion listener by hand,
			// so the sequence still moves on to index 0.
			if (player != null) {
				completionListener.onCompletion(player);
			}
		}
    }

    private void playFile(File file) {
        boolean hasTempFile = false;
        File playedFile = file;
        if ("eem".equals(AppUtils.getFileExtension(file))) {
            // The current time in milliseconds becomes the file name, which is what
            // CachedMp3Filter parses to judge a file's age.
            File tempFile = new File(cacheDir, System.currentTimeMillis() + ".mp3");
            hasTempFile = true;
            if (decrypter == null) {
                decrypter = new AesDecoder("http://dictapp.example/pp/267851");
            }
            try {
                decrypter.decryptFile(file, tempFile);
                playedFile = tempFile;
            } catch (IOException e) {
                ErrorReporter.logErrorWithDetails("decryptError",
                        e, Collections.singletonMap("audioFile", String.valueOf(file)),
                        context);
                Toast.makeText(context, "Failed: " + e.getMessage(),
                        Toast.LENGTH_SHORT).show();
                // No player is created, so the sequence moves on to the next file here.
                if (!playIndex(currentIndex + 1)) {
                    playing = false;
                }
                return;
            }
        }
        final MediaPlayer.OnCompletionListener completionListener =
                new FileCompletionListener(this, hasTempFile, playedFile);
        MediaPlayer player = null;
		try {
			player = new MediaPlayer();
			mediaPlayer = player;
			player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(new AudioErrorListener(this, playedFile));
			ParcelFileDescriptor fd = ParcelFileDescriptor.open(playedFile, ParcelFileDescriptor.MODE_READ_ONLY);
            player.setDataSource(fd.getFileDescriptor(), 0, playedFile.length());
            fd.close();
			player.prepare();
			long delay = System.currentTimeMillis() - lastCompletionTime;
			// Keeps at least 250 ms between the end of the previous file and this start; for
			// example, a completion 100 ms ago gives a 150 ms sleep, while the -1 marker makes the
			// gap huge, so there is no sleep.
			if (delay < 250) {
				try {
					Thread.sleep(250 - delay);
				} catch (InterruptedException ignored) {
				}
			}
			//time isn't meaningful after this
			lastCompletionTime = -1;
			player.start();
		} catch (IOException e) {
            ErrorReporter.logErrorWithDetails("audioPrepareError",
                    e, Collections.singletonMap("audioFile", String.valueOf(file)), null);
			// As with the lead-in clip, a failed prepare is treated as a completion, which
			// releases the player and advances to the next file.
			if (player != null) {
				completionListener.onCompletion(player);
			}
		}
    }

    /**
     * Lead-in clip players are parked here by BlankCompletionListener and released in releaseAll;
     * file players are released by ReleaseRunnable instead.
     */
    final Set<MediaPlayer> finishedPlayers = new HashSet<MediaPlayer>();
    boolean playing;
    private AesDecoder decrypter;
    private final File cacheDir;
    private final List audioFiles;
    private final Context context;
    private final int resourceId;
    int currentIndex;
    MediaPlayer mediaPlayer;
    long lastCompletionTime = -1;
}

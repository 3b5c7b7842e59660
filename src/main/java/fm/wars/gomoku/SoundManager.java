/*
 * Preloads a fixed set of short sound resources into a SoundPool and plays them on request. load
 * must run before any play method does anything. Each play call is a no-op until the pool reports
 * a finished load, and again after release until load is called once more.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.util.SparseIntArray;

import fm.wars.shogiquest.R;

public class SoundManager {
	private SoundPool soundPool;
	private boolean loaded = false;
	/**
	 * Maps each raw resource id to the sample id that SoundPool.load returned for it.
	 */
	private SparseIntArray soundIds;

	public static SoundManager getInstance() {
		return SingletonHolder.instance;
	}

	private static class SingletonHolder {
		public static final SoundManager instance = new SoundManager();
	}

	public void load(Context c) {
		loaded = false;

		// At most two sounds play at once, on the music stream.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool sp, int sampleId, int status) {
				// Set from the pool's load-complete callback.
				loaded = true;
			}
		});

		soundIds = new SparseIntArray();

		soundIds.put(R.raw.notice2, soundPool.load(c, R.raw.notice2, 1));
		soundIds.put(R.raw.koma6, soundPool.load(c, R.raw.koma6, 1));

		soundIds.put(R.raw.notice, soundPool.load(c, R.raw.notice, 1));
		soundIds.put(R.raw.correct_low, soundPool.load(c, R.raw.correct_low, 1));
		soundIds.put(R.raw.incorrect, soundPool.load(c, R.raw.incorrect, 1));
		soundIds.put(R.raw.finish2, soundPool.load(c, R.raw.finish2, 1));
	}

	public void playNotice() {
		if (soundPool != null && loaded) {
			// Plays at full left and right volume, priority 1, no loop and normal rate; every play
			// method uses these same settings.
			soundPool.play(soundIds.get(R.raw.notice), 1, 1, 1, 0, 1);
		}
	}

	public void playNotice2() {
		if (soundPool != null && loaded) {
			soundPool.play(soundIds.get(R.raw.notice2), 1, 1, 1, 0, 1);
		}
	}
	
	public void playCorrect() {
		if (soundPool != null && soundIds != null && loaded) {
			soundPool.play(soundIds.get(R.raw.correct_low), 1, 1, 1, 0, 1);
		}
	}
	
	public void playIncorrect() {
		if (soundPool != null && soundIds != null && loaded) {
			soundPool.play(soundIds.get(R.raw.incorrect), 1, 1, 1, 0, 1);
		}
	}

	public void playPieceSound() {
		if (soundPool != null && soundIds != null && loaded) {
			soundPool.play(soundIds.get(R.raw.koma6), 1, 1, 1, 0, 1);
		}
	}

	public void playFinish() {
		if (soundPool != null && soundIds != null && loaded) {
			soundPool.play(soundIds.get(R.raw.finish2), 1, 1, 1, 0, 1);
		}
	}
	
	/**
	 * Frees the pool's native resources; soundIds is kept but goes unused until load rebuilds it.
	 */
	public void release() {
		loaded = false;
		
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
	
	private SoundManager() { }
}

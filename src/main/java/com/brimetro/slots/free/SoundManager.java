/*
 * Loads five effects into a SoundPool with at most four streams and plays them by index,
 * remembering the last looped stream so stopSound can end it; initSounds must run first.
 */
package com.brimetro.slots.free;

import android.content.Context;
import android.media.SoundPool;

public class SoundManager {

	private SoundPool soundPool;
	/**
	 * Slot 0 is unused; indexes 1 to 5 hold pool IDs.
	 */
	private int sounds[] = new int[6];
	private int loopedStream;

	//sounds: 1 reel stop, 2 coin in, 3 max bet, 4 reels spinning, 5 coins paid
	public void initSounds(Context context)
	{
		soundPool = new SoundPool.Builder().setMaxStreams(4).build();
		int raw[] = { 0, R.raw.reel_stop, R.raw.coin_in, R.raw.max_bet, R.raw.reels_spinning, R.raw.coins_paid };
		for(int n = 1; n < raw.length; n++) sounds[n] = soundPool.load(context, raw[n], 1);
	}

	public void playSound(int index){ soundPool.play(sounds[index], 1, 1, 1, 0, 1); }

	/**
	 * Loop -1 repeats forever; a second looped call overwrites the stream ID, so only the newer
	 * loop can be stopped.
	 */
	public void playLoopedSound(int index){ loopedStream = soundPool.play(sounds[index], 1, 1, 1, -1, 1); }

	public void stopSound(){ soundPool.stop(loopedStream); }
}

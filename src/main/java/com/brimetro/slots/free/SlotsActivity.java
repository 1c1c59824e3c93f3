/*
 * Hosts the slot game view and keeps its state across runs. On create it restores credits,
 * progressive, sound and username from private preferences, using the game's current values as
 * defaults, and passes the device ID and screen size to the game. On every pause it writes those
 * four values back. Vertical flings become swipe calls, and four options-menu items map to game
 * actions.
 */
package com.brimetro.slots.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;

public class SlotsActivity extends Activity {

	/**
	 * Menu item IDs; they must stay distinct because onOptionsItemSelected switches on them.
	 */
	static final int MAX_BET = 1, MUSIC = 2, SUBMIT_SCORE = 3, RETRIEVE_CREDITS = 4;
	private Game game;
	private SharedPreferences prefs;
	private GestureDetector gestures;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		game = findViewById(R.id.game);
		prefs = getPreferences(MODE_PRIVATE);
		game.setCredits(prefs.getInt("credits", game.getCredits()));
		game.setProgressive(prefs.getString("progressive", game.getProgressive()));
		game.setSound(prefs.getInt("sound", game.getSound()));
		game.setUsername(prefs.getString("username", game.getUsername()));
		// Score retrieval is keyed by this per-device ID, so another device gets nothing back.
		game.setUniqueID(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		game.runSetDefaults(dm.widthPixels, dm.heightPixels);
		game.progressiveStart();
		game.startSound();
		gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			// A downward finger move gives a positive velocityY; a fling with zero vertical speed
			// is treated as upward.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if(velocityY > 0) game.swipeDown(); //show the pay table
				else game.swipeUp();
				return true;
			}
		});
	}

	//Game.onTouchEvent returns false, so the whole gesture comes here
	@Override
	public boolean onTouchEvent(MotionEvent e){ return gestures.onTouchEvent(e); }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MAX_BET, 0, R.string.max_bet);
		menu.add(0, MUSIC, 0, R.string.music);
		menu.add(0, SUBMIT_SCORE, 0, R.string.submit_score);
		menu.add(0, RETRIEVE_CREDITS, 0, R.string.retrieve_credits);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case MAX_BET: game.run3(); return true;
			case MUSIC: game.updateSound(); return true;
			case SUBMIT_SCORE:
				// The field is final so the OK listener can read what was typed; it starts with
				// the current username.
				final EditText name = new EditText(this);
				name.setText(game.getUsername());
				new AlertDialog.Builder(this).setTitle(R.string.your_name).setView(name)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Only OK submits; Cancel just dismisses with no game call.
						public void onClick(DialogInterface dialog, int which){ game.submitScore(name.getText().toString()); }
					})
					.setNegativeButton(android.R.string.cancel, null).show();
				return true;
			case RETRIEVE_CREDITS: game.retrieveScore(); return true;
		}
		// Unknown IDs go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// commit() writes before onPause returns; nothing is stored before the first pause, so a
		// run that is never paused leaves the defaults in place.
		prefs.edit().putInt("credits", game.getCredits()).putString("progressive", game.getProgressive())
			.putInt("sound", game.getSound()).putString("username", game.getUsername()).commit();
		// One MUSIC toggle from a fresh game shows "disabled" and leaves sound at 1, so 0 means
		// music on, and only then is there a player to stop.
		if(game.getSound() == 0) game.stopSounds();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		game.startSounds();
	}

	@Override
	protected void onDestroy()
	{
		game.cleanup();
		super.onDestroy();
	}
}

/*
 * Drives SlotsActivity under Robolectric and checks the game view by reading and setting its
 * private fields through reflection: betting, seeded spins, payouts, the progressive counter,
 * swipes, music, saved state and score submission. Every test starts with open(), which waits for
 * the view to finish setup. Background work is awaited by polling with a 20-second limit, and
 * touches go through tap, as screen fractions, or fling, in pixels.
 */
package com.brimetro.slots.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SlotsActivityTest {

	private ActivityController<SlotsActivity> controller;
	private Game game;

	@Before
	public void setUp()
	{
		// the host's part: Robolectric's MediaPlayer plays only sources it is told of
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.brimetro.slots.free/" + R.raw.whitenoise),
				new ShadowMediaPlayer.MediaInfo());
	}

	@Test
	public void opensTheGame() throws Exception
	{
		open();
		double start = progressive();
		waitFor(() -> progressive() > start);
		assertTrue(((MediaPlayer) get(game, "mp")).isPlaying());
	}

	@Test
	public void betOneCoinUpToThree() throws Exception
	{
		open();
		// A tap at 15% across and 80% down bets one coin: 1000 credits become 999.
		tap(0.15, 0.8);
		assertEquals(999, game.getCredits());
		assertEquals(1, get(game, "coinsPlayed"));
		assertTrue(shadowOf((SoundPool) get(get(game, "mSoundManager"), "soundPool")).wasResourcePlayed(R.raw.coin_in));
		// Of three more taps only two are taken, since the bet caps at three coins, leaving 997.
		tap(0.15, 0.8); tap(0.15, 0.8); tap(0.15, 0.8);
		assertEquals(997, game.getCredits());
		assertEquals(3, get(game, "coinsPlayed"));
	}

	@Test
	public void spinStopsTheReelsAndPays() throws Exception
	{
		// randomizer is static, so it is set with a null owner before the activity is built.
		field(Game.class, "randomizer").set(null, new Random(6)); // this seed stops the reels on 6, 1, 1
		open();
		tap(0.15, 0.8);
		tap(0.3, 0.8);
		assertEquals(true, get(game, "reelsAreSpinning"));
		finishSpin();
		assertArrayEquals(new Boolean[] { false, false, false }, (Boolean[]) get(game, "reelSpinning"));
		assertArrayEquals(new int[] { 6, 1, 1 }, (int[]) get(game, "reelValue"));
		// 6, 1, 1 is one 6 with a pair, paying 20 on one coin: 999 becomes 1019.
		assertEquals(999 + 20, game.getCredits());
	}

	@Test
	public void maxBetBetsThreeAndSpins() throws Exception
	{
		field(Game.class, "randomizer").set(null, new Random(1));
		open();
		tap(0.15, 0.8);
		tap(0.5, 0.8); // the played coin goes back, then 3 are bet one by one
		// The three coins are bet over time, so the test polls; 1000 less 3 leaves 997.
		waitFor(() -> (int) get(game, "coinsPlayed") == 3);
		assertEquals(997, game.getCredits());
		assertEquals(true, get(game, "reelsAreSpinning"));
		finishSpin();
		int credits = game.getCredits();
		shadowOf(controller.get()).clickMenuItem(SlotsActivity.MAX_BET); // run3()
		waitFor(() -> (int) get(game, "coinsPlayed") == 3);
		assertEquals(credits - 3, game.getCredits());
		finishSpin();
		// One spin came from the button and one from the menu.
		assertEquals(2, get(game, "spins"));
	}

	@Test
	public void payTable() throws Exception
	{
		open();
		pays(10, 1, 1, 1);    // three of a kind
		pays(40, 6, 6, 1);    // two 6s
		pays(20, 1, 6, 1);    // one 6 with a pair
		pays(5, 1, 2, 1);     // low group
		pays(10, 6, 1, 2);    // low group with a 6
		pays(10, 3, 4, 5);    // high group
		pays(1, 1, 3, 5);     // any other line
		pays(2, 6, 1, 3);     // any other line with a 6
		pays(0, 1, -1, 1);    // a blank takes the bet
		// A blank also clears the bet.
		assertEquals(0, get(game, "coinsPlayed"));
		game.progressiveStop();
		Thread.sleep(50);
		game.setProgressive("12345.6");
		// The fraction is dropped: 12345.6 pays 12345.
		pays(12345, 6, 6, 6); // the progressive jackpot, which restarts at 10000
		assertTrue(progressive() >= 10000 && progressive() < 10010);
	}

	@Test
	public void progressiveStopsWhenIdleAndTouchRestartsIt() throws Exception
	{
		open();
		double start = progressive();
		waitFor(() -> progressive() > start);
		// Moving the idle count to 119 makes the idle stop come without a long real wait.
		field(Game.class, "seconds").set(game, 119);
		waitFor(() -> !(Boolean) get(game, "progressiveRunning"));
		double stopped = progressive();
		Thread.sleep(100);
		assertEquals(stopped, progressive(), 0);
		// Any touch, here near the top centre, starts the progressive again.
		tap(0.5, 0.2);
		waitFor(() -> progressive() > stopped);
	}

	@Test
	public void swipeShowsAndHidesThePayTable() throws Exception
	{
		open();
		// Y grows downward, so 100 to 400 is a downward fling that shows the pay table, and the
		// reverse hides it.
		fling(100, 400);
		assertEquals(true, get(game, "isPayoutShowing"));
		fling(400, 100);
		assertEquals(false, get(game, "isPayoutShowing"));
	}

	@Test
	public void musicTogglesPausesAndIsReleased() throws Exception
	{
		open();
		MediaPlayer first = (MediaPlayer) get(game, "mp");
		shadowOf(controller.get()).clickMenuItem(SlotsActivity.MUSIC);
		assertEquals("Background sound disabled", ShadowToast.getTextOfLatestToast());
		assertFalse(first.isPlaying());
		shadowOf(controller.get()).clickMenuItem(SlotsActivity.MUSIC);
		assertEquals("Background sound enabled", ShadowToast.getTextOfLatestToast());
		MediaPlayer mp = (MediaPlayer) get(game, "mp");
		assertTrue(mp.isPlaying());
		// With music on, pausing stops the player and resuming restarts it.
		controller.pause();
		assertFalse(mp.isPlaying());
		controller.resume();
		assertTrue(mp.isPlaying());
		controller.pause().stop().destroy();
		assertNull(get(game, "mp"));
	}

	@Test
	public void gameIsKeptBetweenRuns() throws Exception
	{
		open();
		// These values reach preferences only in onPause, so the activity is paused before the
		// next open().
		game.setCredits(1234);
		game.setProgressive("23456.7");
		game.setUsername("Ann");
		shadowOf(controller.get()).clickMenuItem(SlotsActivity.MUSIC);
		controller.pause().stop().destroy();
		open();
		assertEquals(1234, game.getCredits());
		// At least, not equal, since the restored value may already have grown.
		assertTrue(progressive() >= 23456.7);
		assertEquals(1, game.getSound());
		assertEquals("Ann", game.getUsername());
	}

	@Test
	public void submittedCreditsAreRestoredOnTheSameDeviceOnly() throws Exception
	{
		// Runs the server as a single-file Java program; port 0 picks a free port, which it prints
		// as its first line.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "0").start();
		try
		{
			String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			System.setProperty("score.url", "http://127.0.0.1:" + port + "/android/scoreToDB.php");
			// onCreate reads ANDROID_ID, so it must be set before open().
			deviceId("device-1");
			open();
			game.setCredits(1234);
			game.setSpins(7);
			shadowOf(controller.get()).clickMenuItem(SlotsActivity.SUBMIT_SCORE);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) shadowOf(dialog).getView()).setText("Ann");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work the click queued before the username is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Ann", game.getUsername());

			// The earlier activity was never paused, so nothing was saved and the new game starts
			// at 1000.
			open(); // a fresh game on the same device
			assertEquals(1000, game.getCredits());
			// Retrieval is clicked again every 300 ms because the submitted score may not have
			// reached the server yet.
			waitFor(() -> {
				shadowOf(controller.get()).clickMenuItem(SlotsActivity.RETRIEVE_CREDITS);
				Thread.sleep(300);
				return game.getCredits() == 1234;
			});
			assertEquals(7, get(game, "spins"));
			assertTrue(ShadowToast.showedToast("Credits have been restored"));

			// A different device finds nothing stored, gets Retrieval Failed and keeps 1000
			// credits.
			deviceId("device-2");
			open();
			shadowOf(controller.get()).clickMenuItem(SlotsActivity.RETRIEVE_CREDITS);
			waitFor(() -> "Retrieval Failed".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(1000, game.getCredits());
		} finally { server.destroy(); }
	}

	private void open() throws Exception
	{
		// setup() runs create, start and resume, but not pause.
		controller = Robolectric.buildActivity(SlotsActivity.class).setup();
		game = controller.get().findViewById(R.id.game);
		waitFor(() -> ((Object[]) get(game, "src"))[2] != null); // runSetDefaults is done
	}

	private void tap(double x, double y) throws Exception
	{
		// Fractions are scaled by the game's own screen size, so a tap lands at the same relative
		// spot on any display.
		float w = (int) get(game, "screenWidth"), h = (int) get(game, "screenHeight");
		// Only ACTION_DOWN is sent, straight to the game view and past the activity's gesture
		// detector.
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (float) x * w, (float) y * h, 0));
	}

	private void fling(float fromY, float toY)
	{
		// Sent through the activity so the GestureDetector sees the fling; events are 10 ms apart
		// with x fixed at 100.
		controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	private void pays(int expected, int... reels) throws Exception
	{
		int credits = game.getCredits();
		// A one-coin bet makes expected equal the per-coin pay.
		field(Game.class, "coinsPlayed").set(game, 1);
		System.arraycopy(reels, 0, (int[]) get(game, "reelValue"), 0, 3);
		game.checkPayouts();
		waitFor(() -> !(Boolean) get(game, "isPayout"));
		// The reels are the failure message, so a wrong line names its combination.
		assertEquals(Arrays.toString(reels), credits + expected, game.getCredits());
	}

	/**
	 * Waits up to 20 seconds for the thread in rr to end, then for the payout to finish.
	 */
	private void finishSpin() throws Exception
	{
		((Thread) get(game, "rr")).join(20000);
		waitFor(() -> !(Boolean) get(game, "isPayout"));
	}

	private double progressive() { return Double.parseDouble(game.getProgressive()); }

	private static void deviceId(String id)
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// The deadline is fixed at the first call; the condition is polled every 20 ms until it
		// holds or the assertion fails.
		long end = System.currentTimeMillis() + 20000;
		while(!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static Field field(Class<?> owner, String name) throws Exception
	{
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * getDeclaredField on the runtime class finds no field declared in a superclass.
	 */
	private static Object get(Object owner, String name) throws Exception { return field(owner.getClass(), name).get(owner); }
}

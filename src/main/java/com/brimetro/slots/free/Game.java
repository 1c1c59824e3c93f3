/*
 * Runs a three-reel slot machine on a SurfaceView: each frame draws a background, a window cut
 * from each tall reel bitmap, overlays, a payline and the counters. runSetDefaults(w, h) has to
 * run first, because it scales the bitmaps and builds the src and dst rectangles that drawing and
 * spinning use. A touch or run3 starts a RunReels thread that scrolls the reels tick by tick and
 * stops them one after another; checkReelSpacing snaps each stopped reel to a symbol code, and
 * checkPayouts turns the three codes into a RunPayout thread that counts credits up. A Progressive
 * thread grows the jackpot and redraws while the player is active, and SubmitScore and
 * RetrieveScore post the credits and spin count to a score URL. The UI thread and these worker
 * threads read and write the same fields without locking.
 */
package com.brimetro.slots.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;

public class Game extends SurfaceView implements SurfaceHolder.Callback {
	
    /**
     * Seeded from the clock and static, so every Game instance draws from one shared sequence.
     */
    private static Random randomizer = new Random(System.currentTimeMillis());
	  	private SurfaceHolder holder;
	    /**
	     * reel, reel2 and reel3 are tall strips, and only a reelHeight-tall window of each is
	     * drawn at a time.
	     */
	    private Bitmap bg,reel, reel2, reel3, payOutBG, overlay;
	    private Canvas canvas;
	    private RunReels rr;
	    public Surface surface;
	    private Paint paint = new Paint(), paint2 = new Paint();
	    private Progressive pg;
	   	/**
	   	 * Idle counter: Progressive increments it, and touches and finished spins reset it to 1.
	   	 */
	   	private int seconds = 1;
	    
		/**
		 * sound is 0 while background music is enabled and 1 while it is disabled.
		 */
		private int creditsLocation, winnerPaidLocation, sound = 0, progressiveXLocation;
    	private int overLayX[] = new int[3];
    	private int startLine[] = new int[2];
    	private int endLine[] = new int[2];
		private int textYLocation, coinsPlayedLocation, progressiveYLocation, overLayY, reelHeight, reelHeightCenter;
	    /**
	     * moveReelNum[n][0] is the tick at which reel n starts and moveReelNum[n][1] the tick at
	     * which it stops; reels[n][0] is reel n's left screen x.
	     */
	    private int[][] moveReelNum = new int[3][2], reels = new int[3][2]; //3 reels
		/**
		 * reelValue holds each reel's landed symbol code from 1 to 6, or -1 when the window sits
		 * between symbols.
		 */
		private int reelTotalHeight, reelTotalWidth, maxReelHeight, screenHeight, screenWidth, reelValue[] = new int[3];
		private int winnerPaid, coinsPlayed, spins;
	   	private int credits = 1000;
		private double progressive = 10000;
		private Context context;
	  	private Boolean reelsAreSpinning = false, payoutRunning = false, progressiveRunning = true, wonJackpot = false, isPayout = false, isPayoutShowing = false, reelSpinning[] = new Boolean[3];
	  	/**
	  	 * src[n] is the window inside reel n's bitmap, and moving its top scrolls the reel; dst[n]
	  	 * is where that window is drawn on screen.
	  	 */
	  	private Rect dst[] = new Rect[3], src[] = new Rect[3];
	    private String debug = "", uniqueID = "", user = "", username = "";
	    /**
	     * The server address can be overridden with the score.url system property.
	     */
	    private String scoreURL = System.getProperty("score.url", "http://scores.example/android/scoreToDB.php");
	    private SoundManager mSoundManager = new SoundManager();
	    private MediaPlayer mp;      
	    /**
	     * Keeps at least one integer digit and exactly two decimals, so 10000.1 is shown as
	     * 10000.10.
	     */
	    private NumberFormat formatter = new DecimalFormat("#####0.00");
	    
	  	public Game(Context context) {
	    	super(context); 
	    	this.context = context;
	    	setupGame();
	  	}

	  	public Game(Context context, AttributeSet attrs) {
	    	super(context, attrs); 
	    	this.context = context;
	    	setupGame();
	  	} 

	  	public Game(Context context, AttributeSet attrs, int defStyle) {
	    	super(context, attrs, defStyle); 
	    	this.context = context;
	    	setupGame();
	  	} 
	  	
	  	/**
	  	 * Loads every bitmap and the sounds and registers this view for surface callbacks; any
	  	 * exception is swallowed, which leaves the fields after the failing step null.
	  	 */
	  	public void setupGame()
	  	{
	    	try{
	    		this.setWillNotDraw(false);  
		    	bg = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.bg));
		    	overlay = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay));
		    	reel = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.reel));
		    	reel2 = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.reel2));
		    	reel3 = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.reel3));
		    	payOutBG = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.payout));
		    	holder = getHolder();
		        holder.setFormat(PixelFormat.RGBA_8888);
		        // With this registration, surfaceChanged triggers a full redraw.
		        holder.addCallback(this);
		        surface = holder.getSurface();
		        mSoundManager.initSounds(context);
	    	} catch(Exception e) {};
	    }
	  	
	  	/**
	  	 * SetDefaults starts itself in its constructor, so this call returns before the layout
	  	 * fields are filled in.
	  	 */
	  	public void runSetDefaults(int w, int h)
	  	{
	  		new SetDefaults(w,h);
	  	}
		
	  	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    	updateScreen();
	 	}

	  	public void surfaceCreated(SurfaceHolder holder) {}

	  	public void surfaceDestroyed(SurfaceHolder holder) {}
	  	
    	/**
    	 * Both bounds are inclusive: getRandomInt(10, 50) calls nextInt(41) and adds 10, giving 10
    	 * to 50.
    	 */
    	public static int getRandomInt(int min, int max) {
        	return randomizer.nextInt(max - min + 1) + min;
    	}
	  	
    	/**
    	 * Each call moves every spinning reel's source window 10 px further into its strip, which
    	 * scrolls the reel on screen; once the window's bottom reaches maxReelHeight (25% of the
    	 * strip) it jumps back to a top of 79%. For a strip 1000 px tall, the reel wraps at bottom
    	 * 250 to top 790.
    	 */
    	public void spinReels()
    	{
    		int move = -10;
    		for(int n = 0; n < reelSpinning.length; n++)
    		{
    			if(reelSpinning[n] == true)
    			{
            		src[n].top += move;
            		src[n].bottom += move;
            		if(src[n].bottom <= maxReelHeight)
            		{
            			src[n].top = (int) (reelTotalHeight * 0.79);
            			src[n].bottom = (src[n].top + reelHeight);
            		}
    			}
    		}
    	}
    		
		/**
		 * Takes the window's centre as a fraction of the strip height and looks it up in the band
		 * table for that reel, since each reel has its own bitmap. A matched band sets the symbol
		 * code and snaps the window to that symbol's centre. Example: top 300, reelHeightCenter
		 * 200, strip 1000 gives 0.5, which on reel 0 falls in 0.48–0.54, so the code is 4 and the
		 * window snaps to 0.515.
		 */
		private void checkReelSpacing(int reel){
			try
			{
        		// The cast to double keeps this from being an integer division that would almost
        		// always give 0.
        		double reelPercent = ((double) (src[reel].top + reelHeightCenter) / reelTotalHeight);
        		// The reel is marked stopped before classification, so spinReels stops moving it
        		// even when no band matches.
        		reelSpinning[reel] = false;
        		switch(reel)
        		{
	        		case 0:
	        			if(reelPercent > 0.078 && reelPercent < 0.17) { reelValue[reel] = 3; moveReelToCenterIcon(0.125,reel); }
	        			else if(reelPercent > 0.20 && reelPercent < 0.25) { reelValue[reel] = 1;moveReelToCenterIcon(0.228,reel); }
	        			else if(reelPercent > 0.261 && reelPercent < 0.36) { reelValue[reel] = 3; moveReelToCenterIcon(0.305,reel);  }
	        			else if(reelPercent > 0.360 && reelPercent < 0.420) { reelValue[reel] = 6; moveReelToCenterIcon(0.418,reel); }
	        			else if(reelPercent >= 0.42&& reelPercent <= 0.465) { reelValue[reel] = -1;moveReelToCenterIcon(0.470,reel); }
	        			else if(reelPercent > 0.480 && reelPercent < 0.540) { reelValue[reel] = 4; moveReelToCenterIcon(0.515,reel); }
	        			else if(reelPercent > 0.570 && reelPercent < 0.630) { reelValue[reel] = 2; moveReelToCenterIcon(0.610,reel); }
	        			else if(reelPercent > 0.670 && reelPercent < 0.760) { reelValue[reel] = 5; moveReelToCenterIcon(0.708,reel); }
	        			else if(reelPercent >= 0.76 && reelPercent <= 0.76) { reelValue[reel] = -1;moveReelToCenterIcon(0.770,reel); }
	        			else if(reelPercent > 0.770 && reelPercent < 0.850) { reelValue[reel] = 1; moveReelToCenterIcon(0.810,reel); }
	        			else if(reelPercent > 0.860 && reelPercent < 0.920) { reelValue[reel] = 2; moveReelToCenterIcon(0.899,reel); }
	        			else reelValue[reel] = -1;
	        			// When no band matched, top stays where it was and only bottom is rebuilt,
	        			// which keeps the window reelHeight tall.
	        			src[reel].bottom = (src[reel].top + reelHeight);
	        			break;
	        		case 1:
	        			if(reelPercent > 0.07 && reelPercent < 0.13) { reelValue[reel] = 1;moveReelToCenterIcon(0.099,reel); }
	        			else if(reelPercent > 0.15 && reelPercent < 0.235) { reelValue[reel] = 3;moveReelToCenterIcon(0.193,reel); }
	        			else if(reelPercent > 0.271 && reelPercent < 0.336) { reelValue[reel] = 2;moveReelToCenterIcon(0.306,reel); }
	        			else if(reelPercent > 0.380 && reelPercent < 0.438) { reelValue[reel] = 4;moveReelToCenterIcon(0.407,reel); }
	        			else if(reelPercent > 0.480 && reelPercent < 0.593) { reelValue[reel] = 2;moveReelToCenterIcon(0.511,reel); }
	        			else if(reelPercent > 0.550 && reelPercent < 0.610) { reelValue[reel] = 6;moveReelToCenterIcon(0.607,reel); }
	        			else if(reelPercent >= 0.61 && reelPercent <= 0.653) { reelValue[reel] = -1;moveReelToCenterIcon(0.660,reel); }
	        			else if(reelPercent > 0.670 && reelPercent < 0.760) { reelValue[reel] = 5;moveReelToCenterIcon(0.708,reel); }
	        			else if(reelPercent >= 0.76 && reelPercent <= 0.76) { reelValue[reel] = -1;moveReelToCenterIcon(0.770,reel); }
	        			else if(reelPercent > 0.782 && reelPercent < 0.841) { reelValue[reel] = 1;moveReelToCenterIcon(0.811,reel); }
	        			else if(reelPercent > 0.855 && reelPercent < 0.920) { reelValue[reel] = 3;moveReelToCenterIcon(0.894,reel); }
	        			else reelValue[reel] = -1;
	        			src[reel].bottom = (src[reel].top + reelHeight);
	        			break;
			   		 case 2:
	        			if(reelPercent > 0.07 && reelPercent < 0.13) { reelValue[reel] = 1;moveReelToCenterIcon(0.099,reel); }
	        			else if(reelPercent > 0.162 && reelPercent < 0.227) { reelValue[reel] = 4;moveReelToCenterIcon(0.193,reel); }
	        			else if(reelPercent > 0.26 && reelPercent < 0.321) { reelValue[reel] = 2;moveReelToCenterIcon(0.290,reel); }
	        			else if(reelPercent > 0.343 && reelPercent < 0.435) { reelValue[reel] = 3;moveReelToCenterIcon(0.388,reel); }
	        			else if(reelPercent > 0.453 && reelPercent < 0.545) { reelValue[reel] = 3;moveReelToCenterIcon(0.501,reel); }
	        			else if(reelPercent > 0.569 && reelPercent < 0.628) { reelValue[reel] = 2;moveReelToCenterIcon(0.599,reel); }
	        			else if(reelPercent > 0.670 && reelPercent < 0.760) { reelValue[reel] = 5;moveReelToCenterIcon(0.708,reel); }
	        			else if(reelPercent >= 0.76 && reelPercent <= 0.76) { reelValue[reel] = -1;moveReelToCenterIcon(0.770,reel); }
	        			else if(reelPercent > 0.788 && reelPercent < 0.840) { reelValue[reel] = 1;moveReelToCenterIcon(0.811,reel); }
	        			else if(reelPercent > 0.850 && reelPercent < 0.910) { reelValue[reel] = 6;moveReelToCenterIcon(0.899,reel); }
	        			else if(reelPercent >= 0.91 && reelPercent <= 0.930) { reelValue[reel] = -1;moveReelToCenterIcon(0.848,reel); }
	        			else reelValue[reel] = -1;
	        			src[reel].bottom = (src[reel].top + reelHeight);
	        			break;
	        		}
			}catch(Exception e){}
		}
		
		/**
		 * The fraction times the strip height gives the symbol's centre pixel, and subtracting
		 * half the window puts that symbol in the middle. With strip 1000, fraction 0.515 and
		 * reelHeight 400, the top becomes 315.
		 */
		private void moveReelToCenterIcon(double reelPercentToCenter, int reel)
		{
			src[reel].top = (int) ((reelTotalHeight * reelPercentToCenter) - (reelHeight / 2));
			src[reel].bottom = (src[reel].top + reelHeight);
		}
		
		/**
		 * The rules are checked in order: any -1 pays nothing and clears the bet; three of a kind
		 * pays from a fixed table or, for 6, the jackpot; two 6s pay on the third symbol; one 6
		 * plus a matching pair pays on that pair; any other line pays by symbol group. Amounts
		 * here are per coin, and RunPayout multiplies them by coinsPlayed.
		 */
		public void checkPayouts()
		{
			try
			{
				// Symbol 6 doubles the line: symbol 1 pays 10 as three of a kind, 20 with one 6
				// and a pair, and 40 with two 6s.
				int doubles = 0, reelToUse = 0;
				if(reelValue[0] == 6) doubles++;
				if(reelValue[1] == 6) doubles++;
				if(reelValue[2] == 6) doubles++;
				if(reelValue[0] != -1 && reelValue[1] != -1 && reelValue[2] != -1)
				{
					if(reelValue[0] == reelValue[1] && reelValue[1] == reelValue[2])
					{					
						switch(reelValue[0])
						{
						case 1:		RunPayout rp = new RunPayout(10); rp.start(); break;
						case 2:		rp = new RunPayout(25); rp.start(); break;
						case 3:		rp = new RunPayout(50); rp.start(); break;
						case 4:		rp = new RunPayout(75); rp.start(); break;
						case 5:		rp = new RunPayout(150); rp.start(); break;
						case 6:		 
									// The cast drops the cents, and because the jackpot starts at
									// 10000 it is normally above 2000, so RunPayout pays it flat
									// instead of per coin.
									rp = new RunPayout ((int)progressive);
									// This stops the jackpot from growing during the payout, and
									// wonJackpot tells RunPayout to reset it afterwards.
									progressiveRunning = false; wonJackpot = true;
									rp.start(); break;
						}
					}
					else if(doubles == 2)
					{
						//find which one isnt a 6
						if(reelValue[0] != 6) reelToUse = 0; if(reelValue[1] != 6) reelToUse = 1; if(reelValue[2] != 6) reelToUse = 2;
						// reelToUse ends on the last reel that isn't a 6; with exactly two 6s only
						// one reel qualifies.
						switch(reelValue[reelToUse])
						{
							case 1:		RunPayout rp = new RunPayout(40); rp.start(); break;
							case 2:		rp = new RunPayout(100); rp.start(); break;
							case 3:		rp = new RunPayout(200); rp.start(); break;
							case 4:		rp = new RunPayout(300); rp.start(); break;
							case 5: 	rp = new RunPayout(600); rp.start(); break;
						}
					}
					else if(doubles == 1 && (reelValue[0] == reelValue[1] || reelValue[1] == reelValue[2] || reelValue[0] == reelValue[2]))
					{
						// With a single 6, the pair must be of non-6 symbols, so the last non-6
						// reel holds it: {6,3,3} picks reel 2, symbol 3, and pays 100.
						if(reelValue[0] != 6) reelToUse = 0; if(reelValue[1] != 6) reelToUse = 1; if(reelValue[2] != 6) reelToUse = 2;
						switch(reelValue[reelToUse])
						{
							case 1:		RunPayout rp = new RunPayout(20); rp.start(); break;
							case 2:		rp = new RunPayout(50); rp.start(); break;
							case 3:		rp = new RunPayout(100); rp.start(); break;
							case 4:		rp = new RunPayout(150); rp.start(); break;
							case 5: 	rp = new RunPayout(300); rp.start(); break;
						}
					}
					else if(reelValue[0] != -1 && reelValue[1] != -1 && reelValue[2] != -1)
					{
						// Each reel passes if it shows 1 or 2, or if it shows 6 and the next reel
						// (wrapping from reel 2 to reel 0) shows 1, 2 or 6. For example, {1,2,6}
						// passes and pays 10 because one 6 is present, and {1,2,1} pays 5.
						if(((reelValue[0] == 1 || reelValue[0] == 2) || (reelValue[0] == 6 && (reelValue[1] == 1 || reelValue[1] == 2 || reelValue[1] == 6))) 
								&& ((reelValue[1] == 1 || reelValue[1] == 2) || (reelValue[1] == 6 && (reelValue[2] == 1 || reelValue[2] == 2 || reelValue[2] == 6)))
									&& ((reelValue[2] == 1 || reelValue[2] == 2) || (reelValue[2] == 6 && (reelValue[0] == 1 || reelValue[0] == 2 || reelValue[0] == 6))))
							{
								RunPayout rp;
								if(doubles == 1) rp = new RunPayout(10); 
								else rp = new RunPayout(5); 
								rp.start();	
							}
						else if(((reelValue[0] == 3 || reelValue[0] == 4 || reelValue[0] == 5) || (reelValue[0] == 6 && (reelValue[1] == 3 || reelValue[1] == 4 || reelValue[1] == 5 || reelValue[1] == 6))) 
								&& ((reelValue[1] == 3 || reelValue[1] == 4 || reelValue[1] == 5) || (reelValue[1] == 6 && (reelValue[2] == 3 || reelValue[2] == 4 || reelValue[2] == 5 || reelValue[2] == 6)))
									&& ((reelValue[2] == 3 || reelValue[2] == 4 || reelValue[2] == 5) || (reelValue[2] == 6 && (reelValue[0] == 3 || reelValue[0] == 4 || reelValue[0] == 5 || reelValue[0] == 6))))
							{
								// This is the same wrap-around test for the 3–5 group, where
								// {3,5,4} pays 10.
								RunPayout rp;
								if(doubles == 1) rp = new RunPayout(20); 
								else rp = new RunPayout(10); 
								rp.start();	
							}
						else // mixed symbols: 2 with a 6 showing, otherwise 1
						{
							// Any other line of landed symbols pays 2 with one 6 showing and 1
							// without.
							RunPayout rp;
							if(doubles == 1) rp = new RunPayout(2);
							else rp = new RunPayout(1); 
							rp.start();
						}
					}						
				}
				else coinsPlayed = 0; //1 is locked out of pos.
			} catch(Exception e){}
			// A finished spin counts as activity, so the progressive's idle timer starts over.
			seconds = 1;
		}
		
		/**
		 * Clears the running flag and interrupts the previous RunReels, if there is one; on the
		 * first call rr is null and the exception is swallowed. Then a new thread starts.
		 */
		public void restartReels(boolean maxCreditButton)
    	{
			try	{
				reelsAreSpinning = false; 
				rr.interrupt(); 
				} catch (Exception e){};
    		reelsAreSpinning = true;
    		rr = new RunReels(maxCreditButton);
    		rr.start();
    	}
		
    	private void showToastPopup(String message)	{
    		try	{
    			Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
    			toast.show();
    		} catch (Exception e){}
    	}
    	
    	public int getCredits(){ return this.credits;} 
    	public void setCredits(int creds){ this.credits = creds;}
    	public void setSpins(int spins){ this.spins = spins;}
    	
		public void setUniqueID(String uniqueID){ this.uniqueID = uniqueID;	}
		public String getUniqueID(){return this.uniqueID;}
		public void submitScore(String user){ SubmitScore ss = new SubmitScore(user); ss.start(); }
		public void retrieveScore(){ RetrieveScore rs = new RetrieveScore(); rs.start(); }
		public String getUsername(){ return this.username;}
		public void setUsername(String user){ this.username = user; }
		/**
		 * Double.parseDouble throws NumberFormatException on text that isn't a number, and nothing
		 * here catches it.
		 */
		public void setProgressive(String progressive) { this.progressive = Double.parseDouble(progressive); }
		public String getProgressive() { return String.valueOf(this.progressive); }
		public void stopSounds(){ mp.pause(); }
		public void startSounds(){ if(sound == 0) mp.start(); }
		public void progressiveStop(){ progressiveRunning = false; }
		/**
		 * Each call starts a new Progressive thread, which runs until progressiveRunning is
		 * cleared.
		 */
		public void progressiveStart(){ progressiveRunning = true;pg = new Progressive();pg.start(); }
		/**
		 * While isPayoutShowing is set, updateScreen draws the payout table image instead of the
		 * game, and touches are ignored.
		 */
		public void swipeDown(){ isPayoutShowing = true; updateScreen(); }
		public void swipeUp(){ isPayoutShowing = false; updateScreen(); }
		
		public String getObscuredCredits(){
			String creds = String.valueOf(this.credits);
			str_replace(creds, "1", "9");
			str_replace(creds, "2", "1");
			str_replace(creds, "3", "3");
			str_replace(creds, "4", "2");
			str_replace(creds, "5", "7");
			str_replace(creds, "6", "5");
			str_replace(creds, "7", "6");
			str_replace(creds, "8", "4");
			str_replace(creds, "9", "");
			str_replace(creds, "0", "8");
			return creds;
		}
		
		/**
		 * Replaces every match of search from left to right; pos moves past the inserted text, so
		 * a replacement that contains search is not rescanned. Example: str_replace("a", "ab",
		 * "aa") returns "abab". search must not be empty.
		 */
		public String str_replace(String search,String replace, String subject)
		{
		    StringBuffer result = new StringBuffer( subject );
		    int pos = 0;

		    while ((pos = result.indexOf( search, pos )) != -1)
		    {
		        result.replace( pos, pos + search.length(), replace );
		        pos += replace.length();
		    }

		    return result.toString();
		}

		//toggle background sound
		public void updateSound(){
			try{
				if(sound == 0){
					sound = 1;
					//No sound, set lock to disabled and stop music
					try{
						mp.release();
					}catch(Exception e){}
					showToastPopup("Background sound disabled");
				} else{
					sound = 0;
					startSound();
					showToastPopup("Background sound enabled");
				}
			}catch(Exception e){}
		}
		
		//set sound settings
		public void setSound(int soundID){ sound = soundID; }
		
		/**
		 * Creates a new looping MediaPlayer on each call, and only while sound is enabled.
		 */
		public void startSound(){
			if(sound == 0){
				mp = MediaPlayer.create(context, R.raw.whitenoise);
				mp.start();
				mp.setLooping(true);
			}
		}
		
		public int getSound(){
			return sound;
		}
		
		/**
		 * Releases the music player and drops both sound references; later sound calls on this
		 * view then fail inside their catch blocks or throw.
		 */
		public void cleanup(){
			//cleanup when closing
			try{
				//clean music
				mp.release();
				mp = null;		
				mSoundManager = null;		
			}catch(Exception e){}
		}
	    
		/**
		 * Coordinates are divided by the screen size, so the buttons are fractions of the screen
		 * in the bottom 30%: x 0.12–0.23 bets one coin, 0.23–0.40 spins with the coins already
		 * bet, and 0.425–0.61 is max bet. A tap at x 540 on a 1080 px screen gives 0.5, which is
		 * max bet.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent e) 
		{
			// Any touch resets the idle timer and restarts a stopped progressive, except while a
			// jackpot payout is pending.
			seconds = 1;
			//start progressive when touching
			if(wonJackpot == false && progressiveRunning == false){
				try	{
					progressiveStart();
				}catch(Exception ex) {}
			}
			int action = e.getAction();  
	        try 
	        {
	        	if(action == MotionEvent.ACTION_DOWN && reelsAreSpinning == false && isPayout == false && isPayoutShowing == false) //if touched and not spinning
	            {
	        		float touchX = e.getX() / screenWidth;//current x coord
	        		float touchY = e.getY() / screenHeight;//current y coord
	        		if(touchY > 0.7)
	        		{
		                if(touchX > 0.425 && touchX < 0.61)
		                { 
		                	//max bet: return played coins, then spin with 3
		            		credits = credits + coinsPlayed;
		            		coinsPlayed = 0;
	        				if(coinsPlayed < 3 && credits >= (3 - coinsPlayed))
	        				{
			                	restartReels(true);
			            		mSoundManager.playSound(3);//spin sound
	        				}
		                }
		                else if(touchX > 0.23 && touchX < 0.400)
		                {
			                if(coinsPlayed > 0){
			                	restartReels(false);
		                	} 
		                }
		                else if(touchX > 0.12 && touchX < 0.230)
		                {
		                	if(coinsPlayed < 3 && credits >= 1)
			                {
		                		mSoundManager.playSound(2);
		                		coinsPlayed++; 
		                		credits--;
			                }
		                }
	        		}
	            }
        	}catch(Exception ex) {}
			// Returning false leaves the rest of each gesture undelivered, so only the ACTION_DOWN
			// of each touch reaches this handler.
			return false;			
		}
		
		/**
		 * Runs the same max-bet spin as the button but without a touch, and without checking
		 * whether the payout screen is showing.
		 */
		public void run3()
		{
        	try
        	{
	        	if(reelsAreSpinning == false && isPayout == false) //if not spinning
	            {
            		credits = credits + coinsPlayed;
            		coinsPlayed = 0;
    				if(coinsPlayed < 3 && credits >= (3 - coinsPlayed))
    				{
		            	mSoundManager.playSound(3);//spin sound
	                	restartReels(true);
    				}
	            }
        	}catch(Exception ex) {}
		}
		
    	/**
    	 * Can be called from the UI, payout and progressive threads; each call locks the surface
    	 * canvas, draws a full frame and posts it.
    	 */
    	private void updateScreen(){
    		try{
    			canvas = holder.lockCanvas();
				if (isPayoutShowing == false){
	    			canvas.drawBitmap(bg, 0, 0, null);
	    			canvas.drawBitmap(reel, src[0], dst[0], null);
	    			canvas.drawBitmap(reel2, src[1], dst[1], null);
	    			canvas.drawBitmap(reel3, src[2], dst[2], null);
	    			canvas.drawBitmap(overlay, overLayX[0], overLayY, null);
	    			canvas.drawBitmap(overlay, overLayX[1], overLayY, null);
	    			canvas.drawBitmap(overlay, overLayX[2], overLayY, null);
	    			canvas.drawLine(startLine[0], startLine[1], endLine[0], endLine[1], paint);	
	        		// The paint is right-aligned, so each x position plus the text size marks the
	        		// right edge of its number.
	        		canvas.drawText(String.valueOf(coinsPlayed),  coinsPlayedLocation + paint.getTextSize(), textYLocation, paint);
	        		canvas.drawText(String.valueOf(credits),  creditsLocation + paint.getTextSize(), textYLocation, paint);
	        		canvas.drawText(String.valueOf(winnerPaid),  winnerPaidLocation + paint.getTextSize(), textYLocation, paint);
	        		canvas.drawText("$" + formatter.format(progressive),  progressiveXLocation + paint2.getTextSize(), progressiveYLocation, paint2);
	        		canvas.drawText(debug, 50, 50, paint);	
				}
				else
					canvas.drawBitmap(payOutBG, 0, 0, null);
    			holder.unlockCanvasAndPost(canvas);	
    		}catch(Exception E){}
    	}
    	
		/**
		 * Derives the whole layout from ratios of the screen width w and height h, on its own
		 * thread.
		 */
		class SetDefaults extends Thread {
			int w,h;
			SetDefaults(int w,int h){
				this.w = w;
				this.h = h;
				start();
			}
			@Override
			public void run() { 
				try
				{
					reelTotalHeight = reel.getHeight();
					reelTotalWidth = reel.getWidth();
					paint.setColor(Color.rgb(205,12,28));
					paint.setStrokeWidth(3);
					paint.setTextAlign(Paint.Align.LEFT);
					paint2.setColor(Color.rgb(205,12,28));
					reelSpinning[0] = false;
					reelSpinning[1] = false;
					reelSpinning[2] = false;
					
					screenWidth = w;
			  		screenHeight = h;
					//resize images to the screen size
			  		BitmapUtils bu = new BitmapUtils();
				  	// The same scale factors, taken from bg's size against the screen, go to every
				  	// bitmap so they keep their relative geometry: an 800x480 bg on a 1600x960
				  	// screen gives 2.0 and 2.0.
				  	float imgPercentWidth = ((float)w / (float)bg.getWidth());
				  	float imgPercentHeight = ((float)h / (float)bg.getHeight());
				    bg = bu.resizeBitmap(bg, imgPercentWidth,imgPercentHeight);
				    overlay = bu.resizeBitmap(overlay, imgPercentWidth,imgPercentHeight);
				    reel = bu.resizeBitmap(reel, imgPercentWidth,imgPercentHeight);
				    reel2 = bu.resizeBitmap(reel2, imgPercentWidth,imgPercentHeight);
				    reel3 = bu.resizeBitmap(reel3, imgPercentWidth,imgPercentHeight);
				    payOutBG = bu.resizeBitmap(payOutBG, imgPercentWidth,imgPercentHeight);
				    
				    // The sizes are read again after scaling, because every strip position depends
				    // on the scaled height.
				    reelTotalHeight = reel.getHeight();
			  		reelTotalWidth = reel.getWidth();
			  		maxReelHeight = (int) (reelTotalHeight * 0.25);
					
					paint.setTextSize((int)(h * 0.06));
					paint.setAntiAlias(true);
					paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "DS-DIGII.TTF"));
					paint.setTextAlign(Paint.Align.RIGHT);

					paint2.setTextSize((int)(h * 0.07));
					paint2.setAntiAlias(true);
					paint2.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "DS-DIGII.TTF"));
					paint2.setTextAlign(Paint.Align.RIGHT);
					
					//Line Draw
					startLine[0] = (int)(w * 0.12);startLine[1] = (int)((h * 0.37));
					endLine[0] = (int)(w * 0.95);endLine[1] = (int)((h * 0.37));

					textYLocation = (int)(h * 0.72);
 					progressiveYLocation = (int)(h * 0.1);
					
					coinsPlayedLocation = (int) (w * .05);
					creditsLocation = (int) (w * .2);
					winnerPaidLocation = (int)(w * 0.35);
				
					progressiveXLocation = (int)(w * 0.9);	
					
					reels[0][0] = (int)(w * 0.145); reels[1][0] = (int)(w * 0.440); reels[2][0] = (int)(w * 0.740);
					overLayX[0] = (int)(w * 0.123); overLayX[1] = (int)(w * 0.413); overLayX[2] = (int)(w * 0.713); overLayY = (int)(h * 0.133);
					
					
					// The visible reel window is 46.1% of the screen height, and reelHeightCenter
					// is half of that.
					reelHeight = (int)(h * 0.461);
					reelHeightCenter = reelHeight / 2;
					
					//set rectangles to current screen size
			        dst[0] = new Rect(reels[0][0],overLayY,reels[0][0] + reelTotalWidth,overLayY + reelHeight);
			        dst[1] = new Rect(reels[1][0],overLayY,reels[1][0] + reelTotalWidth,overLayY + reelHeight);
			        dst[2] = new Rect(reels[2][0],overLayY,reels[2][0] + reelTotalWidth,overLayY + reelHeight);
			
			        src[0] = new Rect(0,0,reelTotalWidth,reelHeight);
			        // Each reel starts at a random top between the wrap point and 79% of its
			        // strip.
			        src[0].top = getRandomInt(maxReelHeight,(int) (reelTotalHeight * 0.79));
			        src[0].bottom = src[0].top + reelHeight ;
			        src[1] = new Rect(0,0,reelTotalWidth,reelHeight);
			        src[1].top = getRandomInt(maxReelHeight,(int) (reelTotalHeight * 0.79));
			        src[1].bottom = src[1].top + reelHeight ;            
			        src[2] = new Rect(0,0,reelTotalWidth,reelHeight);
			        src[2].top = getRandomInt(maxReelHeight,(int) (reelTotalHeight * 0.79));
			        src[2].bottom = src[2].top + reelHeight ;
				} catch(Exception E){}
			} 
		}
		
    	/**
    	 * Steps one reel 2 px every 50 ms until checkReelSpacing finds a symbol band; once all
    	 * three reels have codes, it checks payouts after a 100 ms pause.
    	 */
    	class AlignReels extends Thread {
    		private int reel = 0;
    		AlignReels(int reel){
    			this.reel = reel;
    		}
		    @Override
    		public void run() {        	
    			while(reelValue[reel] == -1){
    				src[reel].top -= 2;
    				src[reel].bottom -= 2;
    				if(src[reel].bottom <= maxReelHeight)
    				{
    					src[reel].top = (int) (reelTotalHeight * 0.79);
    					src[reel].bottom = src[reel].top + reelHeight ;
    				}
    				checkReelSpacing(reel);

    				try {Thread.sleep(50);} catch (InterruptedException e) {}
    			}
    			if(reelValue[0] != -1 && reelValue[1] != -1 && reelValue[2] != -1){
					try {Thread.sleep(100);} catch (InterruptedException e) {}
	    			checkPayouts();
				}
    		}
    	
    	}
    	
    	/**
    	 * Advances a tick counter roughly every 5 ms. Reel 1 starts 10–50 ticks in, reel 2 another
    	 * 10–50 after that, and the stops come at 200–250, then 100–150 later, then 50–150 later.
    	 * Example: starts at 30 and 50, stops at 220, 340 and 420. The stop ticks are always above
    	 * the start ticks and strictly increase, so the else-if chain never skips an event.
    	 */
    	public class RunReels extends Thread {
    		boolean maxCreditButton = false;
        	public RunReels(boolean maxCredit) {
        		maxCreditButton = maxCredit;
				moveReelNum[1][0]= getRandomInt(10,50);
				moveReelNum[2][0] = moveReelNum[1][0] + getRandomInt(10,50);
				
				moveReelNum[0][1] = getRandomInt(200,250); // stop at difference times
				moveReelNum[1][1] = moveReelNum[0][1] + getRandomInt(100,150);
				moveReelNum[2][1] = moveReelNum[1][1] + getRandomInt(50,150);
				winnerPaid = 0;
				// Reel 0 has no start tick; it starts spinning as soon as the thread is built.
				reelSpinning[0] = true;
			}
			@Override
			public void run() {
				int i = 0;
				try
				{
					// Max bet takes the three coins 233 ms apart for visible feedback and counts
					// the spin toward spins.
					if(maxCreditButton)//play 3 coins one by one
					{
						while(i < 3)
						{
							credits --;
			                coinsPlayed++;
							sleep(233);
							i++;
						}
						spins++;
						mSoundManager.playLoopedSound(4);
					}else{
						mSoundManager.playLoopedSound(4);
 						reelsAreSpinning = true;
					}
				}
			    catch (InterruptedException e) { }
				i=0;
	            while(reelsAreSpinning) 
	            {
	                    if(i == moveReelNum[1][0]) reelSpinning[1] = true;
	                    else if(i == moveReelNum[2][0]) reelSpinning[2] = true;
	                    else if(i == moveReelNum[0][1])
	                    {
   			               	mSoundManager.playSound(1);
      			        	reelSpinning[0] = false;
	                    	checkReelSpacing(0);
						}
	                    else if(i == moveReelNum[1][1])
	                    {
	        	        	mSoundManager.playSound(1);
	                    	reelSpinning[1] = false;
	                    	checkReelSpacing(1);
	                    }
	                    else if(i == moveReelNum[2][1])
	                    {
		                	mSoundManager.playSound(1);
		                	mSoundManager.stopSound();
	                    	reelSpinning[2] = false;
	                    	reelsAreSpinning = false;
	                    	// Interrupting the running thread makes the sleep below end at once,
	                    	// which also clears the spinning flag.
	                    	rr.interrupt();
	                        checkReelSpacing(2);
	                    	// The win check runs on this reel thread, right after the last reel
	                    	// has snapped.
	                    	checkPayouts(); //checks win

	                    }
                    // Every tick moves all reels still flagged as spinning by 10 px.
                    spinReels();
	                ++i;
	        		try {sleep(5);} catch (InterruptedException e) {reelsAreSpinning = false;}
				}
            }
		}
    	
    	/**
    	 * Posts the device ID, the credits from getObscuredCredits, the spin count under xyz, and
    	 * the user name, then reads the whole reply into text.
    	 */
    	public class SubmitScore extends Thread {
    		String text = "";
        	SubmitScore(String user) {
        		showToastPopup("Sending score to server...");
        		username = user;
        	}
	    	@Override
	    	public void run() {
	        	// Looper.prepare gives this worker a message queue so it can create Toasts, and
	        	// Looper.loop keeps the thread processing messages until its looper is quit.
	        	Looper.prepare();
	    	    HttpClient httpclient = new DefaultHttpClient();
	    	    HttpPost httppost = new HttpPost(scoreURL);
	    	    try {
	    	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
	    	        nameValuePairs.add(new BasicNameValuePair("deviceID", uniqueID));
					nameValuePairs.add(new BasicNameValuePair("score", getObscuredCredits()));
	    	        nameValuePairs.add(new BasicNameValuePair("game", "0"));
	    	        nameValuePairs.add(new BasicNameValuePair("user", username));
	    	        nameValuePairs.add(new BasicNameValuePair("xyz", String.valueOf(spins)));
	    	        nameValuePairs.add(new BasicNameValuePair("username", username));
	    	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	        HttpResponse response = httpclient.execute(httppost);
	    	        InputStream is = response.getEntity().getContent();
	    	        BufferedInputStream bis = new BufferedInputStream(is);
	    	        // ByteArrayBuffer grows past its initial capacity of 20 as bytes are appended.
	    	        ByteArrayBuffer baf = new ByteArrayBuffer(20);
	    	        int current = 0;
	    	        while ((current = bis.read()) != -1) {
	    	             baf.append((byte) current);
	    	        }
	    	        // The response bytes are decoded with the platform default charset.
	    	        text = new String(baf.toByteArray());        
	    	    }catch (Exception e) {}
	    	    Looper.loop();
	    	}	
    	}
    	
    	public class RetrieveScore extends Thread {
    		String text = "";
        	RetrieveScore() {
        		showToastPopup("Grabbing credits from server...");
        	}
	    	@Override
	    	public void run() {
	        	Looper.prepare();
	    	    HttpClient httpclient = new DefaultHttpClient();
	    	    HttpPost httppost = new HttpPost(scoreURL);
	    	    try {
	    	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	    	        nameValuePairs.add(new BasicNameValuePair("game", "0"));
	    	        nameValuePairs.add(new BasicNameValuePair("retrieve", "1"));
	    	        nameValuePairs.add(new BasicNameValuePair("deviceID", uniqueID));
	    	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	        HttpResponse response = httpclient.execute(httppost);
	    	        InputStream is = response.getEntity().getContent();
	    	        BufferedInputStream bis = new BufferedInputStream(is);
	    	        ByteArrayBuffer baf = new ByteArrayBuffer(20);
	    	        int current = 0;
	    	        while ((current = bis.read()) != -1) {
	    	             baf.append((byte) current);
	    	        }
	    	        text = new String(baf.toByteArray());       
	    	        // The reply is expected as "credits,spins". If the spins part is missing or
	    	        // isn't a number, credits may already have been overwritten before the failure
	    	        // marker is set.
	    	        String[] tokens = text.split(",");
	    	       	credits = Integer.parseInt(tokens[0]);
	    	       	spins = Integer.parseInt(tokens[1]);
	    	    }catch (Exception e) {text = "Retrieval Failed";}
        		if(!"Retrieval Failed".equals(text)) showToastPopup("Credits have been restored");
        		else showToastPopup("Retrieval Failed");   

	    	    Looper.loop();
	    	}
    	}
    	
    	/**
    	 * Pays out one credit per step so the counter visibly climbs. The amount is coinsPlayed
    	 * times the per-coin value, except values over 2000 (the jackpot), which are paid flat.
    	 * Example: 3 coins on three 5s gives 450 credits.
    	 */
    	public class RunPayout extends Thread {
    		int payoutAmount = 0;
    		int paidOut = 0;
        	RunPayout(int payout) {
        		// isPayout blocks touches and run3 until the counting ends.
        		isPayout = true;
        		payoutRunning = true;
				mSoundManager.playLoopedSound(5); //coin sound

        		if(payout > 2000)	payoutAmount = payout;
        		else				payoutAmount = coinsPlayed * payout;
        		if(wonJackpot)		progressiveStop();

        	}
        
		    @Override
       		public void run() {
		    	// The pace depends on the total: up to 20 credits take 100 ms each, 21–200 take 50
		    	// ms, 201–1799 take 25 ms, and 1800 or more run without sleeping but redraw every
		    	// fifth credit. 450 credits therefore take about 11 s.
		    	while(payoutRunning){
		    		paidOut++;
		    		credits++;
		    		winnerPaid++;
		        	// coinsPlayed is cleared only when counting ends, so the display shows the bet
		        	// throughout the payout.
		        	if(paidOut >= payoutAmount) { payoutRunning = false; coinsPlayed = 0; }
		        	else if(payoutAmount <= 20) { try {Thread.sleep(100);} catch (InterruptedException e) {payoutRunning = false;} }
					else if(payoutAmount > 200 && payoutAmount < 1800) { try {Thread.sleep(25);} catch (InterruptedException e) {payoutRunning = false;} }
					else if(payoutAmount >= 1800) { if(paidOut % 5 == 1) updateScreen(); } //if too fast it wont update screen as fast as needed
					else if(payoutAmount > 20 || payoutAmount <= 200) { try {Thread.sleep(50);} catch (InterruptedException e) {payoutRunning = false;} }
		        }
				mSoundManager.stopSound();
		        if(wonJackpot) 
		        {
		        	// After a jackpot, the progressive returns to 10000 and a fresh counting
		        	// thread starts.
		        	progressive = 10000;
				    progressiveStart(); // restart counting
		        	wonJackpot = false;
		        }
		        isPayout = false;
		    }
    	}
    	
    	/**
    	 * Adds 0.1 to the jackpot and redraws about every 5 ms, and increments seconds every 20
    	 * ticks. Starting from 1, seconds reaches 120 after 2380 ticks, at least about 12 s, and
    	 * adds 238 to the jackpot; the thread then stops until the next touch starts it again.
    	 */
    	public class Progressive extends Thread {
	        int runs = 0;
			@Override
			public void run() {
				while(progressiveRunning)
	        	{
	        		progressive += 0.1;
	        		try {sleep(5);} catch (InterruptedException e) { progressiveRunning = false; }
	        		updateScreen();//update screen
	        		runs++;
	        		if(runs==20)
	        		{
	        			seconds++;
	        			runs = 0;
	        			if(seconds == 120){	progressiveRunning = false; seconds = 0; }
	        		}
	        	}
			}
		}
    	
}

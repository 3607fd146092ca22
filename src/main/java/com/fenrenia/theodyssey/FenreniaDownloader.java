/*
 * Shows a splash view that downloads the game's fonts, images, music and sounds before play, or a
 * few update files when the saved version code is older than the installed one. The constructor
 * copies device and path values from SDLActivity. It picks one of five resolution tiers from the
 * screen height and loads the matching backdrop and logo bitmaps. Progress is a state machine held
 * in the static State field: a dialog button or a finished step sets State and invalidates the
 * view, and the next onDraw acts on the new value. FirstTimeProcedure runs states 0 to 2 (consent,
 * network check, license). onDraw runs downloads (10 to 20), updates (300 to 303) and the error
 * dialogs (200 to 207), and saves a "lastcheck" record that later launches compare against.
 */
package com.fenrenia.theodyssey;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;

/**
 * Full-screen view whose redraws drive the download flow; SDLActivity's static fields must be
 * filled before construction, since the constructor copies them.
 */
public class FenreniaDownloader extends View
{
	/**
	 * Points at the most recently constructed instance; set in the constructor.
	 */
	public static FenreniaDownloader myFenreniaDownloader;
	/**
	 * Root folder for downloaded content; every file goes under its /data/<kind>/ subfolders.
	 */
	public static String externalpath;
	public static String internalpath;
	public static short externalMemoryIsThere;
	/**
	 * 1 makes every redraw run FirstTimeProcedure for a full first download; 0 makes onDraw read
	 * the lastcheck record and only queue updates.
	 */
	public static short runFirstTime;
	/**
	 * Version code parsed from the lastcheck record; State 300 compares it with 16 and 5 to choose
	 * the update files.
	 */
	public static int savedVersionCodeR;
	public static int osVersion;
	public static int screenSizeX;
	public static int screenSizeY;
	public static int screenType;
	/**
	 * Resolution tier 1 to 5 chosen from screenSizeY; it selects the server data folder, the
	 * megabyte figure shown to the user, and the backdrop and logo drawables.
	 */
	public static int resolutionPackage;
	public static int isfullversion;
	public static short NOexternalmemory;
	public static ProgressDialog progressDialog;
	
	public String downloadUrl = "http://gamehost.example/downloads/theodyssey/";
	/**
	 * Parallel arrays filled in State 300: sourceUpdate holds the remote address and memoryUpdate
	 * the local path at the same index.
	 */
	public String[] memoryUpdate;
	public String[] sourceUpdate;
	
	public static int error;
	public static int errorsdownloading;
	public static int errorshowmany;
	/**
	 * Error code sent with a 'Notify us' report together with failnowUser; both are reset to 0
	 * once the report request is started.
	 */
	public static short failnow;
	public static int failnowUser;
	/**
	 * Appended to the purchase page address when 'Buy it now' is pressed, then reset to 0.
	 */
	public static int recordID;
	/**
	 * Sent as the wa parameter of every error report.
	 */
	public String errorListed = "theodyssey";
	
	/**
	 * Megabyte figures, as text, for tiers 1 to 5, shown in the consent and progress messages.
	 */
	public String resourcesSpace1 = "50";
	public String resourcesSpace2 = "67";
	public String resourcesSpace3 = "93";
	public String resourcesSpace4 = "146";
	public String resourcesSpace5 = "235";
	
	/**
	 * File names per kind; each list maps to a /data/<kind>/ folder both on the server and under
	 * externalpath, and its length seeds the matching countall counter.
	 */
	public String[] allfonts =
	{
		"liberation-serif-bold.ttf",
		"liberation-serif-regular.ttf",
		"linux-libertine-small-caps.ttf"
	};
	
	public String[] allimages =
	{
		"buy.png",
		"credits.png",
		"credits2.png",
		"cursors.png",
		"face_aiolos.png",
		"face_alkinoos.png",
		"face_antikleia.png",
		"face_ariti.png",
		"face_athinakori.png",
		"face_bird.png",
		"face_comrades.png",		
		"face_dimodikos.png",
		"face_ermis.png",
		"face_eymeos.png",
		"face_eyrilohos.png",
		"face_fguard.png",
		"face_fhoplite.png",
		"face_fpeople.png",
		"face_fworker.png",
		"face_kalyspo.png",
		"face_kirki.png",
		"face_lampeto.png",
		"face_lotofagos.png",
		"face_mnamphinomos.png",
		"face_mnantinoos.png",
		"face_mneyrimahos.png",
		"face_mnstesipos.png",
		"face_nausika.png",
		"face_odysseus.png",
		"face_odysseusreck.png",
		"face_odysseuszitulas.png",
		"face_pinelopisad.png",
		"face_polyphemos.png",
		"face_polyphemosblind.png",
		"face_seirines.png",
		"face_tilemahos.png",
		"face_tiresias.png",
		"face_zitulas.png",
		"frame.png",
		"frame_mask.png",
		"game0.png",
		"game0b.png",
		"game1a.png",
		"game1b.png",
		"game1c.png",
		"game1c_mask.png",
		"game1c_sxedia.png",
		"game1c_sxedia_mask.png",
		"game1d.png",
		"game1d_mask.png",
		"game2a.png",
		"game2a_mask.png",
		"game2a_sale.png",
		"game2a_sale_mask.png",
		"game2b.png",
		"game2b_mask.png",
		"game2c.png",
		"game2c_mask.png",
		"game2d.png",
		"game3a.png",
		"game3a_mask.png",
		"game3b.png",
		"game3b_mask.png",
		"game3c.png",
		"game4a.png",
		"game4a_mask.png",
		"game4b.png",
		"game4b_mask.png",
		"game4c.png",
		"game4c_mask.png",
		"game5a.png",
		"game5b.png",
		"game5c.png",
		"game5d.png",
		"game5d_mask.png",
		"game6a.png",
		"game6b.png",
		"game6c.png",
		"game6c_mask.png",
		"game6d.png",
		"game6d_mask.png",
		"game7a.png",
		"game7a_mask.png",
		"game7b.png",
		"game7c.png",
		"game7d.png",
		"game7e.png",
		"game8a.png",
		"game8a_mask.png",
		"game9a.png",
		"game9a_mask.png",
		"game9b.png",
		"game10a.png",
		"game10a_mask.png",
		"game10b.png",
		"game10b_mask.png",
		"game10c.png",
		"game10c_mask.png",
		"game10d.png",
		"game10d_mask.png",
		"game11a.png",
		"game11a_mask.png",
		"game11b.png",
		"game11b_mask.png",
		"game12a.png",
		"game12a_mask.png",
		"game12b.png",
		"game12c.png",
		"game13a.png",
		"game13b.png",
		"game13c.png",
		"game13c_mask.png",
		"game14a.png",
		"game14a_mask.png",
		"game14b.png",
		"game14b_mask.png",
		"game14c.png",
		"game14c_mask.png",
		"game15a.png",
		"game15a_mask.png",
		"game15b.png",
		"game15b_mask.png",
		"game15c.png",
		"game16a.png",
		"game16a_mask.png",
		"game16b.png",
		"gui.png",
		"gui_mask.png",
		"help.png",
		"inventory1.png",
		"inventory2.png",
		"inventory3.png",
		"inventory4.png",
		"inventory5.png",
		"inventory6.png",
		"inventory7.png",
		"inventory8.png",
		"inventory9.png",
		"inventory10.png",
		"inventory11.png",
		"inventory12.png",
		"inventory13.png",
		"inventory14.png",
		"inventory15.png",
		"logo_gear.png",
		"map.png",
		"map_mask.png",
		"map1.png",
		"map2.png",
		"map3.png",
		"map4.png",
		"map5.png",
		"markers.png",
		"markers_mask.png",
		"markers2.png",
		"markers2_mask.png",
		"markers3.png",
		"markers3_mask.png",
		"markers4.png",
		"markers4_mask.png",
		"markers5.png",
		"markers5_mask.png",
		"markers6.png",
		"markers6_mask.png",
		"markers7.png",
		"markers7_mask.png",
		"markers8.png",
		"markers8_mask.png",
		"markers9.png",
		"markers9_mask.png",
		"nature.png",
		"particle_note.png",
		"particle_note2.png",
		"particle_star.png",
		"particle_waterbubble.png",
		"particle_wind.png",
		"popup.png",
		"popup_mask.png",
		"scores.png",
		"clipboard.png"
	};
	
	public String[] allmusic =
	{
		"main.ogg",
		"play_danger_horror.ogg",
		"play_danger_music.ogg",
		"play_danger_voices.ogg",
		"play_happysong_flute.ogg",
		"play_lonelysong_solo.ogg",
		"play_lyra_grifos.ogg",
		"play_lyra_kourdismeno.ogg",
		"play_lyra_music.ogg",
		"play_olympus_voices.ogg",
		"play_quiet_flute.ogg",
		"play_sadsong_flogera.ogg",
		"play_sadsong_mandolino.ogg",
		"play_sadsong_slow.ogg",
		"play_seirines_voices.ogg",
		"play_short_danger.ogg",
		"play_short_part.ogg",
		"play_sleepsong.ogg",
		"play_toumperleki_happysong.ogg",
		"play_wondersong_flute.ogg",
		"play_xalara_ending.ogg"
	};
	
	public String[] allsound =
	{
		"butt_click_down.wav",
		"butt_click_up.wav",
		"butt_click_wrong.wav",
		"creature_attack.wav",
		"creature_pain.wav",
		"cut_tree_axe.wav",
		"dog_bark.wav",
		"drums_timbali1.wav",
		"drums_timbali2.wav",
		"drums_timbali3.wav",
		"game_arrow.wav",
		"game_arrow_axe.wav",
		"game_arrow_target.wav",
		"game_bow1.wav",
		"game_bow2.wav",
		"game_bow3.wav",
		"game_bow4.wav",
		"game_bow5.wav",
		"game_click_ok.wav",
		"game_click_work.wav",
		"game_click_wrong.wav",
		"game_get_point.wav",
		"game_over.wav",
		"game_slide_frame.wav",
		"human_drink.wav",
		"human_eat.wav",
		"human_hey.wav",
		"human_pain1.wav",
		"human_pain2.wav",
		"human_punch_nohit.wav",
		"human_sfaliara.wav",
		"human_snorein.wav",
		"human_snoreout.wav",
		"human_trizo.wav",
		"human_yawn.wav",
		"instruments_beep.wav",
		"kick_wood.wav",
		"lyra_1no.wav",
		"lyra_1ok.wav",
		"lyra_2no.wav",
		"lyra_2ok.wav",
		"lyra_3no.wav",
		"lyra_3ok.wav",
		"lyra_4no.wav",
		"lyra_4ok.wav",
		"lyra_5no.wav",
		"lyra_5ok.wav",
		"lyra_6no.wav",
		"lyra_6ok.wav",
		"lyra_7no.wav",
		"lyra_7ok.wav",
		"lyra_8no.wav",
		"lyra_8ok.wav",
		"magic_gling.wav",
		"nature_hell.wav",
		"nature_highwind.wav",
		"nature_river.wav",
		"nature_wind.wav",
		"river_bird.wav",
		"rock_collide.wav",
		"rock_move.wav",
		"rock_move2.wav",
		"sea_glaros.wav",
		"sea_ocean.wav",
		"sea_ocean_hard.wav",
		"sea_wave.wav",
		"sea_wave_low.wav",
		"sport_applause.wav",
		"sport_fall_discus.wav",
		"sport_throw_discus.wav",
		"tearing_fabric.wav",
		"women_giggle.wav"
	};

	/**
	 * Total number of files in the four lists; allfilespercentage is 100 divided by it, so with
	 * 200 files in all each file would count for 0.5 percent.
	 */
	public static int allthefiles = 0;
	public static float allfilespercentage = 0;
	/**
	 * Remaining-item counters per kind; States 11 to 14 download the entry at counter minus 1, so
	 * after a reset to the list length the walk starts at the last name.
	 */
	public static int countallfonts = 0;
	public static int countallimages = 0;
	public static int countallmusic = 0;
	public static int countallsound = 0;
	public static int howmanydownloaded = 0;
	/**
	 * Target version of the pending update, 0 for a first install; a value above 0 changes the
	 * mobile-data warning and, in State 2, sends an existing user to State 300.
	 */
	public static int updateNo = 0;
	/**
	 * Number of queued entries in sourceUpdate and memoryUpdate; State 301 always uses the entry
	 * at howmanytoUpdate minus 1.
	 */
	public static int howmanytoUpdate = 0;
	/**
	 * Installed version code copied from SDLActivity; compared with the saved code at launch and
	 * written into lastcheck on completion.
	 */
	public static int versionCode;
	public String downloadedfrom = "";
	/**
	 * Current step of the flow: 0 to 2 consent, network and license; 10 to 20 full download and
	 * check; 200 to 207 error and license dialogs; 300 to 303 updates.
	 */
	public static int State = 0;
	public static String brand = "";
	public static String manufacturer = "";
	public static String model = "";
	public static String build = "";
	static final int g_downloaderbackground = 1;
	/**
	 * Reused destination rectangle for the backdrop and logo, so onDraw allocates no new Rect on
	 * each frame.
	 */
	public Rect imageshow = new Rect(0, 0, 0, 0);
	/**
	 * Tier-specific bitmaps decoded once in the constructor and drawn on every onDraw.
	 */
	public Bitmap theback = null;
	public Bitmap thelogo = null;
	public boolean haveConnectedWifi;
	public boolean haveConnectedMobile;
	InputStream inputstream = null;
	/**
	 * 0 before and 1 after the check pass in State 20; it decides whether reaching State 20 starts
	 * a second pass or finishes.
	 */
	public short checktwice = 0;
	
	//constructor
	public FenreniaDownloader(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Stored before anything else, so the static handle is set even if bitmap loading below
		// fails.
		myFenreniaDownloader = this;
		
		// The view must be focusable for onKeyDown to receive the back key.
		setFocusable(true);
		
		// Every new view starts at the consent step.
		State = 0;
		brand = SDLActivity.brand;
		manufacturer = SDLActivity.manufacturer;
		model = SDLActivity.model;
		build = SDLActivity.build;
		externalMemoryIsThere = SDLActivity.externalMemoryIsThere;
		// Fixed at 1 and sent as fv when a new user is registered; downloadedfrom is sent as dnl.
		isfullversion = 1;
		downloadedfrom = "24mas_gplay";
		haveConnectedWifi = SDLActivity.haveConnectedWifi;
		haveConnectedMobile = SDLActivity.haveConnectedMobile;
		versionCode = SDLActivity.versionCode;
		externalpath = SDLActivity.externalpath;
		internalpath = SDLActivity.internalpath;
		runFirstTime = SDLActivity.runFirstTime;
		// Taken from the platform rather than SDLActivity; sent as ov on registration.
		osVersion = Build.VERSION.SDK_INT;
		screenSizeX = SDLActivity.screenSizeX;
		screenSizeY = SDLActivity.screenSizeY;
		screenType = SDLActivity.screenType;
		
		
		// Tiers by height: above 768 is 5, above 540 is 4, above 384 is 3, above 270 is 2, else 1.
		// A 1280x720 screen gets tier 4 and a download base ending in data4.
		if (screenSizeY > 768)	//5
		{
			resolutionPackage = 5;
			downloadUrl = downloadUrl+"data5";
		}
		else if (screenSizeY > 540)	//4
		{
			resolutionPackage = 4;
			downloadUrl = downloadUrl+"data4";
		}
		else if (screenSizeY > 384)	//3
		{
			resolutionPackage = 3;
			downloadUrl = downloadUrl+"data3";
		}
		else if (screenSizeY > 270)	//2
		{
			resolutionPackage = 2;
			downloadUrl = downloadUrl+"data2";
		}
		else if (screenSizeY <= 270)	//1
		{
			resolutionPackage = 1;
			downloadUrl = downloadUrl+"data1";
		}

		
		//initializing all the arrays
		allthefiles = allfonts.length + allimages.length + allmusic.length + allsound.length;
		// The cast makes this a float division; integer division of 100 by any total above 100
		// would give 0.
		allfilespercentage = (float)100/allthefiles;
		countallfonts = allfonts.length;
		countallimages = allimages.length;
		countallmusic = allmusic.length;
		countallsound = allsound.length;
		
		
		try
		{
			// Backdrop and logo come from bundled drawables, one per tier, so the splash can be
			// drawn before anything has been downloaded.
			Resources res = getContext().getResources();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at the drawable's own pixel size with no density scaling; onDraw stretches
			// both bitmaps into their target rectangles itself.
			options.inScaled = false;

			//preparing background
			if (resolutionPackage == 5) {theback = BitmapFactory.decodeResource(res, R.drawable.back5, options);}
			else if (resolutionPackage == 4) {theback = BitmapFactory.decodeResource(res, R.drawable.back4, options);}
			else if (resolutionPackage == 3) {theback = BitmapFactory.decodeResource(res, R.drawable.back3, options);}
			else if (resolutionPackage == 2) {theback = BitmapFactory.decodeResource(res, R.drawable.back2, options);}
			else if (resolutionPackage == 1) {theback = BitmapFactory.decodeResource(res, R.drawable.back1, options);}

			//preparing logos
			if (resolutionPackage == 5) {thelogo = BitmapFactory.decodeResource(res, R.drawable.logo5, options);}
			else if (resolutionPackage == 4) {thelogo = BitmapFactory.decodeResource(res, R.drawable.logo4, options);}
			else if (resolutionPackage == 3) {thelogo = BitmapFactory.decodeResource(res, R.drawable.logo3, options);}
			else if (resolutionPackage == 2) {thelogo = BitmapFactory.decodeResource(res, R.drawable.logo2, options);}
			else if (resolutionPackage == 1) {thelogo = BitmapFactory.decodeResource(res, R.drawable.logo1, options);}
		}
		catch(Exception ex)
		{
		}
	}
		
	
    /**
     * Shared by every dialog: cancelling one, for example with the back button, finishes the
     * activity instead of leaving the view stuck behind a dismissed dialog.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
		public void onCancel(DialogInterface arg0)
		{
			Log.v("FenreniaDownloader", "onCancel");
			
			SDLActivity.mActivity.finish();
			// Only in the two completion states is the process ended as well; in every other state
			// only the activity finishes.
			if (State == 20 || State == 303)
			{
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	};
	
	
	/**
	 * Invalidates the whole screen rectangle; the next onDraw then acts on whatever State holds at
	 * that moment.
	 */
	public void doinvalidate()
	{
		invalidate(0, 0, screenSizeX, screenSizeY);
	}


	/**
	 * Handles the steps before any download. It only shows dialogs or sets State; each step ends
	 * with an invalidate so a later onDraw calls back here, or into the download states. States
	 * other than 0, 1 and 2 are ignored.
	 */
	public void FirstTimeProcedure()
	{
		if (State == 0) // The game requires additional content to run.
		{
			String memory = "SD memory card.";
			// With NOexternalmemory at 1 the message points to internal memory instead of an SD
			// card.
			if (NOexternalmemory == 1) {memory = "Internal memory or install a SD memory card.";}
			
			// Stays at 50 if resolutionPackage is outside 1 to 5; tier 3, for example, shows 93.
			String resourcesspace = "50";
			if (resolutionPackage == 1) {resourcesspace = resourcesSpace1;}
			else if (resolutionPackage == 2) {resourcesspace = resourcesSpace2;}
			else if (resolutionPackage == 3) {resourcesspace = resourcesSpace3;}
			else if (resolutionPackage == 4) {resourcesspace = resourcesSpace4;}
			else if (resolutionPackage == 5) {resourcesspace = resourcesSpace5;}
			
			AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
			alertDialog.setTitle("DOWNLOAD AND PLAY");
			// Set so that dismissing the dialog exits; only 'Download' moves the flow on.
			alertDialog.setOnCancelListener(cancelListener);
			alertDialog.setMessage("This game requires additional content to run. Please ensure that you have a minimum of "+resourcesspace+" MB free on your "+memory+" Select 'Download' to begin. Download times may vary  based on network and location. Wi-Fi connection is recommended.");
			alertDialog.setButton("Download", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					State = 1; // Check Internet
					// Redraw so onDraw calls FirstTimeProcedure again, now in State 1.
					invalidate(0, 0, screenSizeX, screenSizeY);
				}
			});
			alertDialog.show();
		}
		else if (State == 1) // Checking Internet
		{
			// Uses the connection flags copied in the constructor; they are not re-read here.
			if (haveConnectedWifi || haveConnectedMobile)
			{
				// Mobile data alone asks for confirmation first; Wi-Fi in either combination goes
				// straight to State 2.
				if (haveConnectedWifi == false && haveConnectedMobile == true)
				{
					AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
					alertDialog.setTitle("3G INTERNET");
					alertDialog.setOnCancelListener(cancelListener);
					
					// updateNo 0 means a full first download, so the message warns of up to an
					// hour; a pending update gets shorter wording.
					if (updateNo == 0) {alertDialog.setMessage("Are you sure you want to download via 3G? Downloads can take up to 1 hour and carrier charges may apply. Please exit and configure WiFi internet.");}
					else if (updateNo > 0) {alertDialog.setMessage("Are you sure you want to download via 3G? The updates can last long and carrier charges may apply. Please exit and configure WiFi internet.");}
					
					alertDialog.setButton("Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							State = 2; // Asking permission
							invalidate(0, 0, screenSizeX, screenSizeY);
						}
					});
					// setButton2 adds the negative button; Exit only finishes the activity and
					// leaves State at 1.
					alertDialog.setButton2("Exit", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							SDLActivity.mActivity.finish();
						}
					});
					alertDialog.show();
				}
				else if ((haveConnectedWifi == true && haveConnectedMobile == true) || (haveConnectedWifi == true && haveConnectedMobile == false))
				{
					State = 2; // Asking permission
					invalidate(0, 0, screenSizeX, screenSizeY);
				}
			}
			else
			{
				// no internet connection
				AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
				alertDialog.setTitle("INTERNET CONNECTION NOT FOUND");
				alertDialog.setOnCancelListener(cancelListener);
				alertDialog.setMessage("You need an internet connection to download the additional content. Please exit, enable an internet connection and reload the game. (WiFi connection is strongly recommended)");
				alertDialog.setButton("Exit", new DialogInterface.OnClickListener()
		        {
					public void onClick(DialogInterface dialog, int which)
					{
						SDLActivity.mActivity.finish();
					}
		        });
		        alertDialog.show();
			}
		}
		else if (State == 2) // Asking permission
		{
			// On a first install the server must confirm or create a license before downloading;
			// later runs only check whether a license ID was stored.
			if (runFirstTime == 1)
			{
				// Mode 0 is Context.MODE_PRIVATE; licenseID defaults to 0, which counts as no
				// stored license.
				SharedPreferences settings = SDLActivity.mActivity.getSharedPreferences("fenrenia_theodyssey", 0);
				int variable = settings.getInt("licenseID", 0);
				if (variable > 0) // existing user
				{
				    // Not cancelable, so the user cannot back out while the license request runs.
				    progressDialog = new ProgressDialog(getContext());
				    progressDialog.setCancelable(false);
				    progressDialog.setMessage("Asking permission. Please wait...");
					progressDialog.show();
					
					// Existing license: the ID goes into the query and is also passed as text as
					// the task's second argument.
					String theurl = "http://gamehost.example/get_user_theodyssey.php?id="+variable;
					new httpGetUser().execute(theurl, ""+variable);
				}
				else // new user
				{
					progressDialog = new ProgressDialog(getContext());
				    progressDialog.setCancelable(false);
				    progressDialog.setMessage("Asking permission. Please wait...");
					progressDialog.show();
					
					// Resolution is sent as width x height, e.g. 1280x720.
					String deviceresolution = screenSizeX+"x"+screenSizeY;
					
					// The registration query carries the full-version flag, game version, OS
					// level, resolution and store tag; the device strings are appended after
					// encoding.
					String theurl = "http://gamehost.example/add_user_theodyssey.php?fv="+isfullversion+"&gv="+versionCode+"&ov="+osVersion+"&res="+deviceresolution+"&dnl="+downloadedfrom;
					
					String brand2 = "";
					String manufacturer2 = "";
					String model2 = "";
					String build2 = "";
					
					// Device strings are URL-encoded so spaces or symbols in model names cannot
					// break the query; if encoding throws, the values not yet encoded stay empty
					// strings and the request is still sent.
					try
					{
						brand2 = URLEncoder.encode(brand, "utf-8");
						manufacturer2 = URLEncoder.encode(manufacturer, "utf-8");
						model2 = URLEncoder.encode(model, "utf-8");
						build2 = URLEncoder.encode(build, "utf-8");
					}
					catch(Exception e)
					{
						Log.e("URLEncoder", "URLEncoder failed: "+e);
					}
					
					String deviceurl = "&bd="+brand2+"&mn="+manufacturer2+"&md="+model2+"&bl="+build2;
					String theurlall = theurl+deviceurl;
					
					// variable is 0 on this path, so the task receives the text "0".
					new httpSetUser().execute(theurlall, ""+variable);
				}
			}
			else
			{
				SharedPreferences settings = SDLActivity.mActivity.getSharedPreferences("fenrenia_theodyssey", 0);
				int variable = settings.getInt("licenseID", 0);
				if (variable > 0) // existing user
				{
					// A stored license with a pending update goes to the update states; this
					// dialog can be cancelled, and cancelling exits through cancelListener.
					if (updateNo > 0) // User Updates
					{
						progressDialog = new ProgressDialog(getContext());
						progressDialog.setCancelable(true);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setOnCancelListener(cancelListener);
						progressDialog.setMessage("Updating. Please wait...");
						progressDialog.show();
						
						State = 300;
						invalidate(0, 0, screenSizeX, screenSizeY);
					}
					else
					{
						// A stored license with no pending update, like a missing license, ends in
						// the reinstall error of State 206.
						State = 206;
						invalidate(0, 0, screenSizeX, screenSizeY);
					}
				}
				else // new user
				{
					State = 206;
					invalidate(0, 0, screenSizeX, screenSizeY);
				}
			}
		}
	}
	
	
	/**
	 * Draws the splash, then advances the flow. Every invalidate leads here, and each branch
	 * either starts a task, shows a dialog, or sets a new State and invalidates again.
	 */
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		//background and logo
		imageshow.set(0, 0, screenSizeX, screenSizeY);
		// A null source rect draws the whole bitmap, stretched over the full screen.
		canvas.drawBitmap(theback, null, imageshow, null);
		
		// The logo is a centred square with half-sides 200, 142, 100, 71 and 50 for tiers 5 to 1;
		// on 1280x720 (tier 4) it spans from 498,218 to 782,502.
		if (resolutionPackage == 5) {imageshow.set(screenSizeX/2-200, screenSizeY/2-200, screenSizeX/2+200, screenSizeY/2+200);}
		else if (resolutionPackage == 4) {imageshow.set(screenSizeX/2-142, screenSizeY/2-142, screenSizeX/2+142, screenSizeY/2+142);}
		else if (resolutionPackage == 3) {imageshow.set(screenSizeX/2-100, screenSizeY/2-100, screenSizeX/2+100, screenSizeY/2+100);}
		else if (resolutionPackage == 2) {imageshow.set(screenSizeX/2-71, screenSizeY/2-71, screenSizeX/2+71, screenSizeY/2+71);}
		else if (resolutionPackage == 1) {imageshow.set(screenSizeX/2-50, screenSizeY/2-50, screenSizeX/2+50, screenSizeY/2+50);}
		
		canvas.drawBitmap(thelogo, null, imageshow, null);
		
		
		//Procedure
		if (runFirstTime == 1)
		{
			// On a first install every redraw goes through FirstTimeProcedure, which acts only in
			// States 0 to 2.
			FirstTimeProcedure();
		}
		else if (runFirstTime == 0 && State == 0)
		{
			// lastcheck holds "tier|storageFlag|versionCode|", written when a download or an
			// update finishes.
			SharedPreferences settings = SDLActivity.mActivity.getSharedPreferences("fenrenia_theodyssey", Context.MODE_PRIVATE);
			String lastcheck = settings.getString("lastcheck", "");

			// The pipe is escaped because the separator is a regular expression; "4|1|14|" gives
			// 4, 1, 14 and a trailing empty item that is never read.
			String[] variables = TextUtils.split(lastcheck, "\\|");
			
			int resupack = Integer.parseInt(variables[0]);
			int exMemoryIsThere = Integer.parseInt(variables[1]);
			int savedVersionCode = Integer.parseInt(variables[2]);
			savedVersionCodeR = savedVersionCode;
			
			// Content was saved while an SD card was present but none is present now, so State 205
			// is shown and versions are not compared.
			if (externalMemoryIsThere == 0 && exMemoryIsThere == 1) {State = 205;}
			else if (versionCode > savedVersionCode)
			{
				//do updates
				
				if (savedVersionCode < 16)
				{
					// An older saved version sets the update target and jumps straight to the
					// network check, skipping the consent dialog of State 0.
					updateNo = 16;
					State = 1; // Check Internet
					FirstTimeProcedure();
				}
				else if (savedVersionCode < 5)
				{
					updateNo = 5;
					State = 1; // Check Internet
					FirstTimeProcedure();
				}
			}
		}
		else if (runFirstTime == 0 && (State == 1 || State == 2))
		{
			// Later runs that entered the network or license step for an update continue there on
			// each redraw.
			FirstTimeProcedure();
		}
		
		if (State == 10)
		{
			// Same tier-to-megabyte choice as the consent dialog, so both messages show the same
			// size.
			String resourcesspace = "50";
			if (resolutionPackage == 1) {resourcesspace = resourcesSpace1;}
			else if (resolutionPackage == 2) {resourcesspace = resourcesSpace2;}
			else if (resolutionPackage == 3) {resourcesspace = resourcesSpace3;}
			else if (resolutionPackage == 4) {resourcesspace = resourcesSpace4;}
			else if (resolutionPackage == 5) {resourcesspace = resourcesSpace5;}
			
			// Horizontal progress dialog for the full download; Cancel and outside cancelling both
			// finish the activity.
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(cancelListener);
			progressDialog.setMessage("Download in progress ("+resourcesspace+"mb). Please wait...");
		    progressDialog.setButton("Cancel", new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
		            SDLActivity.mActivity.finish();
		        }
		    });
		    progressDialog.show();
			
			// Creates the four target folders under externalpath; mkdirs also creates any missing
			// parent folders.
			File outFile = new File(externalpath + "/data/font/");
			if (!(outFile.exists() && outFile.isDirectory())) {outFile.mkdirs();}
			
			outFile = new File(externalpath + "/data/images/");
			if (!(outFile.exists() && outFile.isDirectory())) {outFile.mkdirs();}
			
			outFile = new File(externalpath + "/data/music/");
			if (!(outFile.exists() && outFile.isDirectory())) {outFile.mkdirs();}
			
			outFile = new File(externalpath + "/data/sound/");
			if (!(outFile.exists() && outFile.isDirectory())) {outFile.mkdirs();}

			// Resets the downloaded-file count before the first file, then moves to State 11 to
			// start with the fonts.
			howmanydownloaded = 0;
			State = 11;
			doinvalidate();
		}
		else if (State == 11)
		{
			// Remote and local paths share the /data/font/<name> suffix; the remote base already
			// includes the tier folder, e.g. .../data4/data/font/<name>.
			String internetURL = downloadUrl+"/data/font/"+allfonts[countallfonts-1];
			String storageURL = externalpath+"/data/font/"+allfonts[countallfonts-1];
			
			// Each draw in this state starts one asynchronous download, with the remote address
			// and the local path as its two arguments.
			new DownloadFileAsync().execute(internetURL, storageURL);
		}
		else if (State == 12)
		{
			// Same pattern for images, indexed by countallimages.
			String internetURL = downloadUrl+"/data/images/"+allimages[countallimages-1];
			String storageURL = externalpath+"/data/images/"+allimages[countallimages-1];
			
			new DownloadFileAsync().execute(internetURL, storageURL);		
		}
		else if (State == 13)
		{
			// Same pattern for music, indexed by countallmusic.
			String internetURL = downloadUrl+"/data/music/"+allmusic[countallmusic-1];
			String storageURL = externalpath+"/data/music/"+allmusic[countallmusic-1];
			
			new DownloadFileAsync().execute(internetURL, storageURL);
		}
		else if (State == 14)
		{
			// Same pattern for sounds, indexed by countallsound.
			String internetURL = downloadUrl+"/data/sound/"+allsound[countallsound-1];
			String storageURL = externalpath+"/data/sound/"+allsound[countallsound-1];
			
			new DownloadFileAsync().execute(internetURL, storageURL);
		}
		else if (State == 15)
		{
		}
		else if (State == 20) // downloads finished
		{
			// The first arrival at State 20 starts a second pass over all four lists from State
			// 11; only the second arrival saves lastcheck and reports success.
			if (checktwice == 0)
			{
				//checking any missing files (just once)
				allthefiles = allfonts.length + allimages.length + allmusic.length + allsound.length;
				allfilespercentage = (float)100/allthefiles;
				countallfonts = allfonts.length;
				countallimages = allimages.length;
				countallmusic = allmusic.length;
				countallsound = allsound.length;
				
				String resourcesspace = "50";
				if (resolutionPackage == 1) {resourcesspace = resourcesSpace1;}
				else if (resolutionPackage == 2) {resourcesspace = resourcesSpace2;}
				else if (resolutionPackage == 3) {resourcesspace = resourcesSpace3;}
				else if (resolutionPackage == 4) {resourcesspace = resourcesSpace4;}
				else if (resolutionPackage == 5) {resourcesspace = resourcesSpace5;}
				
				progressDialog = new ProgressDialog(getContext());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(cancelListener);
				progressDialog.setMessage("Checking files. Please wait...");
			    progressDialog.setButton("Cancel", new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int which)
			        {
			            SDLActivity.mActivity.finish();
			        }
			    });
			    progressDialog.show();
				
				howmanydownloaded = 0;
				State = 11;
				doinvalidate();
				// Set after the redraw request; invalidate only schedules onDraw, so the flag is
				// already 1 when State 20 comes round again.
				checktwice = 1;
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = SDLActivity.mActivity.getSharedPreferences("fenrenia_theodyssey", Context.MODE_PRIVATE).edit();
					String addit = "";
					// Stores e.g. "4|1|16|" for tier 4, an SD card and version 16; the launch-time
					// parse reads the first three fields.
					addit += Integer.toString(resolutionPackage);
					addit += "|";
					addit += Integer.toString(externalMemoryIsThere);
					addit += "|";
					addit += Integer.toString(versionCode);
					addit += "|";
					editor.putString("lastcheck", addit);
					// commit writes synchronously, so the record is saved before the Exit button
					// can end the process.
					editor.commit();
				}
				catch(Exception e)
				{
				}
				
				AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
				alertDialog.setTitle("DOWNLOAD FINISHED");
				alertDialog.setOnCancelListener(cancelListener);
				alertDialog.setMessage("All downloads were successful. To play, please 'exit' and reload the game.");
				alertDialog.setButton("Exit", new DialogInterface.OnClickListener()
		        {
					public void onClick(DialogInterface dialog, int which)
					{
						SDLActivity.mActivity.finish();
                		// Ends the whole process as well as the activity.
                		android.os.Process.killProcess(android.os.Process.myPid());
					}
		        });
		        alertDialog.show();
			}
		}
		else if (State == 200)
		{
			// A non-cancelable wait dialog is shown underneath the error dialog.
			progressDialog = new ProgressDialog(getContext());
		    progressDialog.setCancelable(false);
		    progressDialog.setMessage("Please wait...");
			progressDialog.show();
		
			AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
			alertDialog.setTitle("SERVER ERROR");
			alertDialog.setOnCancelListener(cancelListener);
			alertDialog.setMessage("The server could not process your request right now. Please try again later.");
			alertDialog.setButton("Notify us", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					// The report carries errorListed, failnow and failnowUser; both codes are
					// cleared once the request starts, so a second report would send zeros.
					String theurl = "http://gamehost.example/send_error_theodyssey.php?wa="+errorListed+"&ec="+failnow+"&ur="+failnowUser;
					new httpSendError().execute(theurl);
					failnow = 0;
					failnowUser = 0;
				}
	        });
			alertDialog.setButton2("Exit", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					SDLActivity.mActivity.finish();
				}
	        });
	        alertDialog.show();
		}
		else if (State == 201)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
			alertDialog.setTitle("SERVER ERROR");
			alertDialog.setOnCancelListener(cancelListener);
			alertDialog.setMessage("The server could not process your request right now. Please try again later.");
			alertDialog.setButton("Exit", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					SDLActivity.mActivity.finish();
				}
	        });
	        alertDialog.show();
		}
		else if (State == 202)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
			alertDialog.setTitle("THANK YOU");
			alertDialog.setOnCancelListener(cancelListener);
			alertDialog.setMessage("We were notified about this error. Thanks for the feedback.");
			alertDialog.setButton("Exit", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					SDLActivity.mActivity.finish();
				}
	        });
	        alertDialog.show();
		}
		else if (State == 203)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
			alertDialog.setTitle("NO LICENSE FOUND");
			alertDialog.setOnCancelListener(cancelListener);
			alertDialog.setMessage("It seems that you don't have a valid license to run this game! If you have already paid for it then 'contact us' to fix this issue, if not you can 'buy it now' with Paypal.");
			alertDialog.setButton("Buy it now", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					// recordID is used as the whole query string of the purchase page; it is
					// cleared once the browser activity is started.
					Intent intent = new Intent("android.intent.action.VIEW").setData(Uri.parse("http://www.gamehost.example/paypal_theodyssey.php?"+recordID));
					SDLActivity.mActivity.startActivity(intent);
					recordID = 0;
				}
	        });
			// setButton3 adds the neutral button, giving this dialog three choices.
			alertDialog.setButton3("Exit", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					SDLActivity.mActivity.finish();
				}
	        });
			alertDialog.setButton2("Contact Us", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent("android.intent.action.VIEW").setData(Uri.parse("http://www.studio.example/contact.asp"));
					SDLActivity.mActivity.startActivity(intent);
				}
	        });
	        alertDialog.show();
		}
		else if (State == 204)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
			alertDialog.setTitle("NO LICENSE FOUND");
			alertDialog.setOnCancelListener(cancelListener);
			alertDialog.setMessage("It seems that you don't have a valid license to run this game! Please contact us to resolve this matter or re-download this game from a valid store.");
			alertDialog.setButton("Contact Us", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent("android.intent.action.VIEW").setData(Uri.parse("http://www.studio.example/contact.asp"));
					SDLActivity.mActivity.startActivity(intent);
				}
	        });
			alertDialog.setButton2("Exit", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					SDLActivity.mActivity.finish();
				}
	        });
	        alertDialog.show();
		}
		else if (State == 205)
		{
			// Reached only at launch, when lastcheck says content went to an SD card that is now
			// missing.
			AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
			alertDialog.setTitle("ERROR");
			alertDialog.setOnCancelListener(cancelListener);
			alertDialog.setMessage("The game resources were saved inside an SD card. Please insert that SD card and retry.");
			alertDialog.setButton("Exit", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					SDLActivity.mActivity.finish();
				}
	        });
	        alertDialog.show();
		}
		else if (State == 206)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
			alertDialog.setTitle("ERROR");
			alertDialog.setOnCancelListener(cancelListener);
			alertDialog.setMessage("There is something wrong with this installation and its license. Please delete the game and reinstall it.");
			alertDialog.setButton("Exit", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					SDLActivity.mActivity.finish();
				}
	        });
	        alertDialog.show();
		}
		else if (State == 207)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
			alertDialog.setTitle("CANNOT DOWNLOAD FILE");
			alertDialog.setOnCancelListener(cancelListener);
			alertDialog.setMessage("A file needed for the game cannot be downloaded right now!");
			alertDialog.setButton("Try again", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					// Retry resets the counters and error tallies and returns to State 10, which
					// builds a new progress dialog and checks the folders before starting again
					// from the last font.
					allthefiles = allfonts.length + allimages.length + allmusic.length + allsound.length;
					allfilespercentage = (float)100/allthefiles;
					countallfonts = allfonts.length;
					countallimages = allimages.length;
					countallmusic = allmusic.length;
					countallsound = allsound.length;
					
					failnow = 0;
					
					State = 10;
		    		errorshowmany = 0;
		    		errorsdownloading = 0;
					doinvalidate();
				}
	        });
			alertDialog.setButton2("Exit", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					SDLActivity.mActivity.finish();					
				}
	        });
			alertDialog.setButton3("Notify us", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					String theurl = "http://gamehost.example/send_error_theodyssey.php?wa="+errorListed+"&ec="+failnow+"&ur="+failnowUser;
					new httpSendError().execute(theurl);
					failnow = 0;
					failnowUser = 0;
				}
	        });
	        alertDialog.show();
		}
		else if (State == 300)
		{
			// Rebuilds the queue on each pass through State 300; capacity is fixed at 100 and each
			// version threshold adds one file.
			howmanytoUpdate = 0;
			sourceUpdate = new String[100];
			memoryUpdate = new String[100];
			
			//From savedversionCode to versionCode
			//Adding version 16 update here
			
			if (16 > savedVersionCodeR)
			{
				// A saved version below 16 queues clipboard.png; below 5, buy.png is queued too.
				// With saved version 4 the queue holds clipboard.png at index 0 and buy.png at
				// index 1.
				howmanytoUpdate++;
				sourceUpdate[howmanytoUpdate-1] = downloadUrl+"/data/images/"+"clipboard.png";
				memoryUpdate[howmanytoUpdate-1] = externalpath+"/data/images/"+"clipboard.png";
				Log.v("FenreniaDownloader", "update 16 happening...");
			}
			if (5 > savedVersionCodeR)
			{
				howmanytoUpdate++;
				sourceUpdate[howmanytoUpdate-1] = downloadUrl+"/data/images/"+"buy.png";
				memoryUpdate[howmanytoUpdate-1] = externalpath+"/data/images/"+"buy.png";
				Log.v("FenreniaDownloader", "update 5 happening...");
			}
			
			// Only a non-empty queue moves on to State 301.
			if (howmanytoUpdate > 0)
			{
				State = 301;
				invalidate(0, 0, screenSizeX, screenSizeY);
				Log.v("FenreniaDownloader", "updates to be done.");
			}
		}
		else if (State == 301)
		{
			// Starts the update for the last queued entry; with saved version 4 the first draw
			// fetches buy.png at index 1. When it was the only one left, State becomes 302 without
			// a redraw request, so no further update starts from here.
			new UpdateFileAsync().execute(sourceUpdate[howmanytoUpdate-1], memoryUpdate[howmanytoUpdate-1]);
			
			if (howmanytoUpdate <= 1)
			{
				State = 302;
			}
		}
		else if (State == 302)
		{
		}
		else if (State == 303)
		{
			try
			{
				// Writes the same lastcheck record as a finished download, now with the installed
				// version code, so the next launch finds no pending update.
				SharedPreferences.Editor editor = SDLActivity.mActivity.getSharedPreferences("fenrenia_theodyssey", Context.MODE_PRIVATE).edit();
				String addit = "";
				addit += Integer.toString(resolutionPackage);
				addit += "|";
				addit += Integer.toString(externalMemoryIsThere);
				addit += "|";
				addit += Integer.toString(versionCode);
				addit += "|";
				editor.putString("lastcheck", addit);
				editor.commit();
			}
			catch(Exception e)
			{
				Log.e("FenreniaDownloader", "could not save SharedPreferences: "+e);
			}
			
			AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
			alertDialog.setTitle("UPDATES FINISHED");
			alertDialog.setOnCancelListener(cancelListener);
			alertDialog.setMessage("All updates were successful. To play, please 'exit' and reload the game.");
			alertDialog.setButton("Exit", new DialogInterface.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					SDLActivity.mActivity.finish();
            		android.os.Process.killProcess(android.os.Process.myPid());
				}
	        });
			alertDialog.show();
		}
	}
	

	//disable "back" button
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Consumes the back key so it cannot leave the download screen; all other keys get View's
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {return true;}
		else {return super.onKeyDown(keyCode, msg);}
	}
	
}

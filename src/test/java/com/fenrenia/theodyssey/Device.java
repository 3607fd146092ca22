/*
 * A JUnit rule that gives each test a fresh content folder and game server, and stops the server
 * afterwards. launch sets up network, storage and the background executor before creating
 * SDLActivity. run then pumps the main looper, the paused AsyncTasks, downloader redraws and
 * started activities until several passes in a row find nothing. Tests read results from the
 * shared ShadowLog, the shown dialogs and pages, and they act through press, which runs on after
 * each click.
 */
package com.fenrenia.theodyssey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part, as a device does it: launches SDLActivity with the game server stand-in running,
 * runs the main looper and the background tasks, draws the downloader whenever it was invalidated,
 * opens no page but records it, and starts the app's activities that are started.
 */
class Device extends ExternalResource {
    /**
     * The folder the server serves from; fillContent writes into it.
     */
    File content;
    GameServer server;
    /**
     * Data strings of intents that would open a page, in the order they were started.
     */
    final List<String> pages = new ArrayList<>();
    SDLActivity activity;
    /**
     * Holds the AsyncTasks the app queues until run calls runAll.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * An offscreen 320 by 480 canvas the downloader draws on when it is dirty.
     */
    private final Canvas screen = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
    /**
     * How many shown dialogs and engine log lines report has already printed; both carry over
     * between runs.
     */
    private int shownDialogs;
    private int engineLines;

    @Override
    protected void before() throws IOException {
        content = Files.createTempDirectory("content").toFile();
        // Made per test, so its recorded requests, users and errors start empty.
        server = new GameServer(content);
    }

    @Override
    protected void after() {
        server.stop();
    }

    static SharedPreferences preferences() {
        // The same preferences file SDLActivity reads lastcheck from, so tests seed it before
        // launch.
        return RuntimeEnvironment.getApplication().getSharedPreferences("fenrenia_theodyssey", Context.MODE_PRIVATE);
    }

    /** Starts the app as a new process on a device with this network (wifi, mobile or none). */
    SDLActivity launch(String network, boolean sdCard) {
        // Must come before the activity is built, so every AsyncTask the app starts waits for run.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a phone's screen
        ShadowEnvironment.setExternalStorageState(sdCard ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        FenreniaDownloader.errorshowmany = 0; // a new process has counted no failed download
        ActivityController<SDLActivity> controller = Robolectric.buildActivity(SDLActivity.class);
        // Network state is set on the activity's ConnectivityManager before setup, because
        // onCreate reads it.
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        connect(connectivity, ConnectivityManager.TYPE_WIFI, network.equals("wifi"));
        // Mobile counts as up for both wifi and mobile, so "wifi" means both networks are
        // connected and "none" means neither.
        connect(connectivity, ConnectivityManager.TYPE_MOBILE, !network.equals("none"));
        // setup takes the activity through create, start and resume; run then settles whatever
        // onCreate began.
        activity = controller.setup().get();
        run();
        return activity;
    }

    private static void connect(ConnectivityManager connectivity, int type, boolean connected) {
        shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
    }

    /** The downloader that this launch shows, or null when the engine runs. */
    FenreniaDownloader downloader() {
        FenreniaDownloader downloader = FenreniaDownloader.myFenreniaDownloader;
        // The static downloader may belong to an earlier launch in the same test, so it counts
        // only when its context is this activity.
        return downloader != null && downloader.getContext() == activity ? downloader : null;
    }

    /** Runs the device until nothing is left to do. */
    void run() {
        // Stops after five passes in a row with no work, each idle pass sleeping 20 ms, so about
        // 100 ms of quiet is needed; any work resets the count.
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = background.runAll() > 0;
            FenreniaDownloader downloader = downloader();
            if (downloader != null && downloader.isDirty()) {
                downloader.draw(screen);
                busy = true;
            }
            Intent intent;
            // Each started activity is built in turn and may start more, which this loop also
            // drains.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                start(intent);
                busy = true;
            }
            report();
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(20); // the engine's and the stores' own threads
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // An intent with data counts as a page and is only recorded.
        if (intent.getData() != null) {
            pages.add(intent.getDataString());
            System.out.println("page opened: " + intent.getDataString());
        } else {
            try {
                // The new activity gets the original intent, so its extras reach it.
                Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Prints each dialog that shows and each line of the engine, once. */
    private void report() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Only dialogs shown since the last report print.
        for (; shownDialogs < dialogs.size(); shownDialogs++) {
            if (dialogs.get(shownDialogs) instanceof AlertDialog) {
                AlertDialog dialog = (AlertDialog) dialogs.get(shownDialogs);
                List<String> names = new ArrayList<>();
                for (Button button : buttons(dialog)) {
                    names.add(button.getText().toString());
                }
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " | " + names);
            }
        }
        List<ShadowLog.LogItem> engine = ShadowLog.getLogsForTag("engine");
        for (; engineLines < engine.size(); engineLines++) {
            System.out.println("engine: " + engine.get(engineLines).msg);
        }
    }

    private static List<Button> buttons(AlertDialog dialog) {
        List<Button> buttons = new ArrayList<>();
        // BUTTON_NEUTRAL through BUTTON_POSITIVE are -3, -2 and -1, so the loop visits the
        // neutral, negative and positive buttons in that order.
        for (int which = AlertDialog.BUTTON_NEUTRAL; which <= AlertDialog.BUTTON_POSITIVE; which++) {
            Button button = dialog.getButton(which);
            // Buttons the dialog never set are null or hidden and are left out.
            if (button != null && button.getVisibility() == Button.VISIBLE) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    /** The dialogs that still show, newest first. */
    private static List<AlertDialog> showing() {
        List<AlertDialog> showing = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the end, so the newest dialog comes first; dismissed ones are skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i) instanceof AlertDialog) {
                showing.add((AlertDialog) dialogs.get(i));
            }
        }
        return showing;
    }

    /** The newest dialog that still shows. */
    AlertDialog dialog() {
        return showing().isEmpty() ? null : showing().get(0);
    }

    String title() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Presses the button of this name on the dialogs that show, newest first, and runs on. */
    boolean press(String name) {
        for (AlertDialog dialog : showing()) {
            for (Button button : buttons(dialog)) {
                if (button.getText().toString().equals(name)) {
                    System.out.println("pressed: " + name);
                    button.performClick();
                    run();
                    return true;
                }
            }
        }
        return false;
    }

    /** Puts a small file on the server under each name that the downloader lists. */
    void fillContent() throws IOException {
        // Built only to read its file lists; it is never shown.
        FenreniaDownloader downloader = new FenreniaDownloader(RuntimeEnvironment.getApplication(), null);
        put("font", downloader.allfonts);
        put("images", downloader.allimages);
        put("music", downloader.allmusic);
        put("sound", downloader.allsound);
    }

    private void put(String folder, String[] names) throws IOException {
        new File(content, folder).mkdirs();
        for (String name : names) {
            // Each file holds its own name in UTF-8, so a test can compare a downloaded file with
            // its name.
            Files.write(new File(content, folder + "/" + name).toPath(), name.getBytes("UTF-8"));
        }
    }

    /**
     * Every engine-tag line since the test began, unlike report, which prints each line only once.
     */
    List<String> engine() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
            lines.add(item.msg);
        }
        return lines;
    }
}

package com.raltarex.mobileaccessforandroid;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.raltarex.mobileaccessforandroid.appmark.AppmarkAdapter;
import com.raltarex.mobileaccessforandroid.auth.OAuthCodeToToken;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.Accounts;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.Device;
import com.raltarex.mobileaccessforandroid.model.Devices;
import com.raltarex.mobileaccessforandroid.model.Pages;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ResponseCache;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared state that Robolectric keeps between tests, the server stand-in, and waiting for the app. */
public final class TestSupport {

    /**
     * One server process for the whole JVM run. Its port is learnt from the process output.
     */
    private static Process server;
    private static int port;
    /**
     * The reader thread appends while tests read. serverLog() copies under the lock, because
     * iterating a synchronized list needs it.
     */
    private static final List<String> serverLog = Collections.synchronizedList(new ArrayList<String>());

    private TestSupport() {
    }

    /** Puts back the state that a new process has; the licence stays accepted unless asked. */
    public static void reset() {
        // background work of the previous test ends first, so that its results don't land in this one
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits at most 30 seconds for the AsyncTask pool to go idle, then goes on anyway.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); ) {
            sleep();
        }
        try {
            // A failing callback here comes from the previous test and is dropped.
            ShadowLooper.idleMainLooper();
        } catch (RuntimeException e) {
            // a callback of the previous test's activities
        }
        // Clears the Data instance held in the static field _this.
        ReflectionHelpers.setStaticField(Data.class, "_this", null);
        // These handler lists are static and outlive activities. Clearing them lets
        // changeHandlers() count from zero.
        for (Class<?> model : new Class<?>[] {Accounts.class, Account.class, Pages.class, Devices.class, Device.class}) {
            ((List<?>) ReflectionHelpers.getStaticField(model, "changeHandlers")).clear();
        }
        BaseActivity.overRidePin = false;
        // The default ResponseCache is process-wide, so one test's cache can't serve another.
        ResponseCache.setDefault(null);
        // A fixed ANDROID_ID, so every test sees the same device id.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978");
    }

    /** How many change handlers the models hold. */
    public static int changeHandlers() {
        // The same five model classes that reset() clears. Tests compare this sum before and after
        // a screen's lifetime.
        int count = 0;
        for (Class<?> model : new Class<?>[] {Accounts.class, Account.class, Pages.class, Devices.class, Device.class}) {
            count += ((List<?>) ReflectionHelpers.getStaticField(model, "changeHandlers")).size();
        }
        return count;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void acceptEula() {
        // commit, not apply, so the flag is written before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("acceptEULA", true).commit();
    }

    /** The account name of the server stand-in, started once for the whole run. */
    public static synchronized String serverName() throws Exception {
        if (server == null) {
            // Runs the source file with the same JVM that runs the tests. The port is read from
            // its output, not chosen here.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            server = new ProcessBuilder(java, "stubs/AccessServer.java", "0").redirectErrorStream(true).start();
            // Ends the server process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            CountDownLatch listening = new CountDownLatch(1);
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (line.startsWith("listening on ")) {
                            // 13 is the length of "listening on ", e.g. "listening on 8443" gives
                            // 8443.
                            port = Integer.parseInt(line.substring(13));
                            listening.countDown();
                        }
                        // Every line is kept, startup output too, so a start failure can show it.
                        serverLog.add(line);
                    }
                } catch (IOException e) {
                    // the server stopped
                }
            });
            // A daemon thread, so the reader never keeps the JVM alive.
            reader.setDaemon(true);
            reader.start();
            // Allows 60 seconds for startup, then fails with the output so far.
            if (!listening.await(60, TimeUnit.SECONDS)) {
                fail("server stand-in did not start: " + serverLog);
            }
        }
        // On every call the log is emptied and the server is asked to reset, so each test starts
        // from its own requests.
        serverLog.clear();
        fetch("/stub/reset");
        return "localhost:" + port;
    }

    public static String serverUrl() {
        // Valid only after serverName() has run. Before that, port is still 0.
        return "https://localhost:" + port;
    }

    /** The requests the stand-in logged since serverName() was last called. */
    public static List<String> serverLog() {
        synchronized (serverLog) {
            return new ArrayList<>(serverLog);
        }
    }

    /** Waits until the stand-in has logged a request line that holds the text. */
    public static void waitForRequest(String text) {
        waitFor("server request " + text, () -> serverLog().toString().contains(text));
    }

    /** GETs a path of the stand-in, as a browser would. */
    public static String fetch(String path) throws IOException {
        // Absolute https URLs are used as given. Anything else is a path on serverUrl().
        try (InputStream in = new URL(path.startsWith("https:") ? path : serverUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Signs in to the stand-in as the grant page and OAuthCodeToToken do, and returns the intent
     * that MAAccountActivity then sends to MainActivity.
     */
    public static Intent registerAccount() throws Exception {
        return registerAccount(serverName());
    }

    /** The same for another name of the running stand-in, such as 127.0.0.1:port. */
    public static Intent registerAccount(String server) throws Exception {
        String page = fetch("/osp/a/t1/auth/oauth2/grant?response_type=code&client_id=app");
        // The code lies between "code=" and "</title>", e.g. "<title>code=abc</title>" gives
        // "abc".
        String code = page.substring(page.indexOf("code=") + 5, page.indexOf("</title>"));
        // The array lets the callback hand its intent back to this method.
        final Intent[] result = new Intent[1];
        new OAuthCodeToToken(context(), "https://" + server, code, true, false, new AsyncCallback<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                result[0] = intent;
            }

            // An error leaves the result null, so the wait below times out.
            @Override
            public void onError(int errcode, Throwable t) {
            }
        }).execute();
        waitFor("code exchange", () -> result[0] != null);
        // On failure, the assertion message is the errorMessage extra.
        assertTrue(result[0].getStringExtra("errorMessage"), result[0].getBooleanExtra("response_ok", false));
        return new Intent(context(), MainActivity.class).setAction(Intent.ACTION_CONFIGURATION_CHANGED)
                .putExtra("account_name", server).putExtra("adding", true);
    }

    /** MainActivity started with the intent, once its account, metadata and cards have loaded. */
    public static MainActivity launchMain(Intent intent) {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits until page 0's fragment is registered and its adapter holds cards. Before that,
        // page() and tap() see null or an empty grid.
        waitFor("cards", () -> Data.getData().getCurrentAccount() != null
                && Data.getData().getCurrentAccount().getCards().getCards().size() > 0
                && activity.pageViewAdapter.getRegisteredFragment(0) != null
                && ((PageFragment) activity.pageViewAdapter.getRegisteredFragment(0)).getAdapter().getCount() > 0);
        return activity;
    }

    public static PageFragment page(MainActivity activity, int page) {
        return (PageFragment) activity.pageViewAdapter.getRegisteredFragment(page);
    }

    /** The names of the cards a page shows, in order. */
    public static List<String> names(AppmarkAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The name comes from the first icon, so a card without icons throws here.
            names.add(adapter.getItem(i).getIcons().get(0).getDisplayName());
        }
        return names;
    }

    /** Taps the card with this name on page 0, as the user does. */
    public static void tap(MainActivity activity, String name) {
        GridView grid = page(activity, 0).getGridView();
        AppmarkAdapter adapter = page(activity, 0).getAdapter();
        // The name has to be on page 0. Otherwise position is -1.
        int position = names(adapter).indexOf(name);
        grid.performItemClick(adapter.getView(position, null, grid), position, adapter.getItemId(position));
    }

    /** Checks a row of a multi-choice list and taps an item of the action mode that this starts. */
    public static void multiSelectAction(AbsListView list, int position, int itemId) {
        list.setItemChecked(position, true);
        // setItemChecked starts the action mode. The mode and its callback are held only in
        // private fields of AbsListView.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
    }

    /** The row of a list whose first line reads so, -1 when none does. */
    public static int rowOf(AbsListView list, String firstLine) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (firstLine.equals(((TextView) row(list, i).findViewById(R.id.line_a)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    public static View row(AbsListView list, int position) {
        // Builds a new row view on each call, not the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    public static boolean ticked(AbsListView list, int position) {
        // A row counts as ticked when its check image is visible.
        return row(list, position).findViewById(R.id.imageView2).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A 30-second deadline. The condition is checked after each idle, so results posted to the
        // main thread count.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        fail("timed out waiting for " + what);
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The caller's loop goes on.
            Thread.currentThread().interrupt();
        }
    }
}

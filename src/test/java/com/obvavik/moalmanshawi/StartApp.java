package com.obvavik.moalmanshawi;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here: launches the manifest's launcher activity and
 * prints the texts its screen shows; with -Dscreen=Name it taps that screen's entry on the home
 * list, opens what the tap starts and prints its texts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        startStubServer();
        Activity home = launch();
        print(home);
        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            print(open(home, screen));
        }
    }

    /** Starts the activity that the manifest names as the launcher. */
    static Activity launch() throws Exception {
        services.clear();
        bindServices();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        return setup(main.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** The services started so far, one instance per class, as the system keeps them. */
    static final java.util.Map<Class<?>, Service> services = new java.util.HashMap<>();

    @SuppressWarnings("unchecked")
    static Service create(Class<?> type) {
        Service service = Robolectric.buildService((Class<? extends Service>) type).create().get();
        created.add(service);
        return service;
    }

    /**
     * Does the system's part in starting services: each intent the app started is handed to its
     * service (an IntentService's work is done at once), until the app starts no more.
     */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            run(intent);
        }
    }

    /** Hands one started intent to its service, as the system would. */
    static void run(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service service = services.computeIfAbsent(type, StartApp::create);
        if (service instanceof IntentService) {
            Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            work.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Hands the started intents meant for AudioService to StartApp's instance (the others are
     * dropped: no downloads run) and delivers what it posts; returns their actions' last words.
     */
    static List<String> deliverToAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                services.get(AudioService.class).onStartCommand(intent, 0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
        return actions;
    }

    /** The stubs/ server on the &server; port, started unless one already listens there. */
    static void startStubServer() throws Exception {
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("localhost", 8765)) {
                return;
            } catch (java.io.IOException notYet) {
                if (i == 0) {
                    Process server = new ProcessBuilder("python3", "stubs/server.py", "8765").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                }
                Thread.sleep(100);
            }
        }
        throw new AssertionError("stubs/server.py did not start");
    }

    /**
     * Does the system's part in binding: Robolectric hands bindService a null binder unless one is
     * registered, so the two bound services are created and their binders handed to the screens.
     */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        Service audio = services.computeIfAbsent(AudioService.class, StartApp::create);
        Service cache = services.computeIfAbsent(AudioCacheService.class, StartApp::create);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audioName, audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.obvavik.moalmanshawi.audio.action.START", null, app, AudioService.class),
                audioName, audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.obvavik.moalmanshawi.AudioCache.action.START", null, app, AudioCacheService.class),
                cacheName, cache.onBind(null));
    }

    /** Taps the home list's entry of the named screen and starts the activity it asks for. */
    static Activity open(Activity home, String screen) throws Exception {
        String title = ((HomeActivity) home).getTitle(screen);
        View entry = find(home.findViewById(R.id.home_list), title);
        if (entry == null) throw new AssertionError("no home entry " + title);
        entry.performClick();
        return setup(shadowOf(home).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static Activity setup(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        runStartedServices();
        return controller.get();
    }

    /** The activities setup() started and the services create() made that closeAll() has not ended yet. */
    private static final List<ActivityController<?>> started = new ArrayList<>();
    private static final List<Service> created = new ArrayList<>();

    /**
     * Closes the activities started here, newest first, then destroys the services and drops the
     * cache map and the managers' playlists they shared: a test that uses StartApp calls it when it
     * ends. Robolectric keeps statics from one test to the next, LocalBroadcastManager's among
     * them, so their receivers would otherwise outlive the test.
     */
    static void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.remove(i).close();
        }
        for (Service service : created) {
            service.onDestroy();
        }
        created.clear();
        services.clear();
        ShadowLooper.idleMainLooper();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio227461_PlaylistManager.setCurrentPlaylist(null);
        Audio293267_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1619981813_1c6124fad7_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1619985070_02badf0e28_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1619987865_349227b455_PlaylistManager.setCurrentPlaylist(null);
        Podcast_1591752125_f6b9aa68f3_PlaylistManager.setCurrentPlaylist(null);
        Shoutcastradio_1619991091_f0427a6839_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The view that shows the given text, or null. */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The titles of a menu's entries, in order. */
    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** The menu's entry with the given title. */
    static MenuItem entry(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no entry " + title + " in " + titles(menu));
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

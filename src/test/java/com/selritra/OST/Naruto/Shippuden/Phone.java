package com.selritra.OST.Naruto.Shippuden;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the app's services under Robolectric: one real instance of each service,
 * the bound ones' binders handed to bindService, and every intent the app starts handed to its
 * service's onStartCommand; an IntentService's worker is then run until it is idle.
 */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /** The intents the screen only binds with; Robolectric lists binds among the started intents. */
    private final List<Intent> bindOnly = Arrays.asList(
        new Intent("com.selritra.OST.Naruto.Shippuden.audio.action.START", null, app, AudioService.class), new Intent(app, AudioCacheService.class));

    Phone() throws Exception {
        newProcess();
        for (Intent intent : bindOnly) {
            bindable(intent);
        }
        bindable(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
    }

    /** bindService with an intent equal to this one connects to the real service. */
    private void bindable(Intent intent) throws Exception {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * As at a new process's start: Robolectric keeps static state from test to test, such as the
     * LocalBroadcastManager with the receivers of earlier tests' screens and services, and the cache
     * service's registry of cache files.
     */
    static void newProcess() throws Exception {
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** The actions of the local broadcasts the app sends from now on, in order. */
    static List<String> hear(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        return heard;
    }

    /** The options of the context menu that a long press on the screen's row opens. */
    static List<MenuItem> longPress(Audio535510 screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i));
        return items;
    }

    /** Hands each started intent to its service, the main looper idled between, until none is left. */
    void run() throws Exception {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (bindOnly.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        }
        throw new AssertionError("the app keeps starting services");
    }
}

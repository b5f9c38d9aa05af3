// Stand-in for Firebase Remote Config (not served here): fetch() reads the config as one JSON object of
// key/values from the backend whose address the system property firebase.remoteconfig.url gives (the
// stubs/ server answers it); with no such setting, or an unreachable backend, the fetch fails. As with
// Firebase, fetched values take effect only once activate() has completed, which happens later on the main
// looper. The getters answer from the active values, with Firebase's defaults (0, "", false) for a missing key.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    public static final String BACKEND_URL_PROPERTY = "firebase.remoteconfig.url";
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private volatile Map<String, String> fetched = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        final TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String backend = System.getProperty(BACKEND_URL_PROPERTY);
                    if (backend == null) {
                        throw new IOException("No remote config backend is set (" + BACKEND_URL_PROPERTY + ")");
                    }
                    Map<String, String> latest = new HashMap<>();
                    try (Reader reader = new InputStreamReader(new URL(backend).openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            latest.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                    fetched = latest;
                    result.setResult(null);
                } catch (Exception e) {
                    result.setException(e);
                }
            }
        }).start();
        return result.getTask();
    }

    /** Makes the last fetched values the active ones; the task answers whether they changed. */
    public Task<Boolean> activate() {
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> latest = fetched;
                boolean changed = !latest.equals(values);
                values.clear();
                values.putAll(latest);
                result.setResult(changed);
            }
        });
        return result.getTask();
    }

    public long getLong(String key) {
        String value = values.get(key);
        return value == null ? 0 : Long.parseLong(value);
    }

    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(values.get(key));
    }
}

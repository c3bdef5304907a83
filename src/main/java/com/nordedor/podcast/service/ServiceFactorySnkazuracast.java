package com.nordedor.podcast.service;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public enum ServiceFactorySnkazuracast {

    SNKAZURACAST_SERVICE;

    private SnkazuracastService service;

    /**
     * Each call names its full URL with @Url, so the base URL is never asked. Callbacks run on the
     * main thread, where they may touch views. The service is built once, so each poll reuses its
     * client and connections.
     */
    public SnkazuracastService create() {
        if (service != null) {
            return service;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        service = new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable runnable) {
                        handler.post(runnable);
                    }
                })
                .build()
                .create(SnkazuracastService.class);
        return service;
    }
}

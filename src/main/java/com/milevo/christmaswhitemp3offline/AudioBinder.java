package com.milevo.christmaswhitemp3offline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

// The onBind result of AudioService and AudioCacheService: hands the bound client the service itself.
public class AudioBinder extends Binder {
    public final WeakReference<Service> serviceRef;

    public AudioBinder(Service s) {
        serviceRef = new WeakReference<>(s);
    }
}

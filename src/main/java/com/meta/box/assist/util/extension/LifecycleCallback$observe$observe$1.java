/*
 * Cleans up a callback registration when a lifecycle owner is destroyed. The constructor takes a
 * fragment as the owner, an ObserverRegistry, and a download callback as the key. The object must
 * be added to the owner's lifecycle to receive events.
 */
package com.meta.box.assist.util.extension;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.meta.box.assist.ui.developer.DeveloperEnvFragment;

import app.download.GameDownloaderInteractor;

import app.observer.ObserverRegistry;

public final class LifecycleCallback$observe$observe$1 implements LifecycleEventObserver {
    public final LifecycleOwner $owner;
    public final Object $key;
    public final ObserverRegistry<Object> $liveData;

    public LifecycleCallback$observe$observe$1(DeveloperEnvFragment developerEnvFragment, ObserverRegistry observerRegistry, GameDownloaderInteractor.IdOrPkgDownloadCallback idOrPkgDownloadCallback) {
        this.$owner = developerEnvFragment;
        this.$liveData = observerRegistry;
        this.$key = idOrPkgDownloadCallback;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Every event other than ON_DESTROY is ignored.
        if (event == Lifecycle.Event.ON_DESTROY) {
            // Detaching first means this observer gets no further events from the destroyed owner.
            this.$owner.getLifecycle().removeObserver(this);
            // The key is unregistered so the registry no longer holds the callback after the owner
            // is gone.
            this.$liveData.unregister(this.$key);
        }
    }
}

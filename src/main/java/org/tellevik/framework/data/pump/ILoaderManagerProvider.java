package org.tellevik.framework.data.pump;

import androidx.loader.app.LoaderManager;

/**
 * Gives a loader pump the loader manager its loaders live in.
 */
public interface ILoaderManagerProvider {
    LoaderManager getLoaderManagerImpl();
}

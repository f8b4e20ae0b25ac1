package org.tellevik.framework.data.pump;

import android.content.Context;
import android.os.Bundle;

import org.tellevik.framework.data.IRequestable;

/**
 * Base pump logic. Pump is a data loader or a container that knows how to
 * load or retrieve its own data. Consumers could call {@link #invalidate(android.os.Bundle)}
 * method to invalidate the pump data.
 * @param <D>
 * @param <E>
 */
public interface IPump<D, E> extends IRequestable {
    /**
     * Adds listener to be invoked on data update and on exception
     * @param listener
     */
    void attachListener(IPumpListener<D, E> listener);

    /**
     * Invalidates the pump data
     */
    void invalidate(Bundle args);

    /**
     * Attaches context to pump
     * @param context
     */
    void attachContext(Context context);

    /**
     * Detaches context from pump
     */
    void detachContext();
    
    /** 
     * Should be called when the UI is stopped
     */
    void onUiStop();

    /**
     * Should be called when the UI is started
     */
    void onUiStart();
    
    /**
     * Results in disconnecting of the listener from the pump.
     * @param listener
     */
    void detachListener(IPumpListener<D, E> listener);
    
    /**
     * Destructs the instance. Cancels active request
     */
    void onDestroy();
}

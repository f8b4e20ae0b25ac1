package org.tellevik.framework.data.pump;

import android.os.Bundle;

/**
 * Callbacks to be invoked by a pump
 * @param <D>
 * @param <E>
 */
public interface IPumpListener<D, E> {
    /**
     * Called when pump status changes
     * @param pump
     * @param isLoading
     * @param args
     */
    void onPumpLoading(IPump<D, E> pump, boolean isLoading, Bundle args);

    /**
     * Called when exception thrown
     * @param pump
     * @param error
     * @param args
     */
    void onPumpError(IPump<D, E> pump, E error, Bundle args);

    /**
     * Called when the pump is invalidates its data
     * @param pump
     * @param args
     */
    void onPumpInternalInvalidation(IPump<D, E> pump, Bundle args);

    /**
     * Called when pump got updated data
     * @param pump
     * @param data
     * @param args
     */
    void onPumpUpdate(IPump<D, E> pump, D data, Bundle args);
}

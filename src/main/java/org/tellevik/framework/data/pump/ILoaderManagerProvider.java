package org.tellevik.framework.data.pump;

/**
 * Marker interface. It declares no methods for implementers to provide.
 */
public interface ILoaderManagerProvider {
}

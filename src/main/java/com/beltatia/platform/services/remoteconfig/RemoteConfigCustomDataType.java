package com.beltatia.platform.services.remoteconfig;

/**
 * Interface that custom data types should implement when incorporating new
 * data into the instance.
 *
 * @param <T> The type of the data merged into the instance
 */
public interface RemoteConfigCustomDataType<T> {

    /**
     * Implement this method on a subclass to handle the incorporation of new data into
     * the current instance
     *
     * @param data The data to merge into this instance
     */
    void mergeData(T data);
}

package com.dev.app.mohamed.fo2ad;

/**
 * The offline cache of remote tracks, as the screens hold it while it is bound.
 */
public interface AudioCacheApi {
}

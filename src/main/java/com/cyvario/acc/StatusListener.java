/*
 * A single-method interface, so it can be written as a lambda.
 */
package com.cyvario.acc;

//Told by an AudioCacheMap when one of its entries changes, with the entry's state.
public interface StatusListener {
  void onStatusChanged(String key, CacheItem.CacheState status);
}

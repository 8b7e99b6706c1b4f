package com.cyvario.acc;

//What a screen would hold to hear of changes to the download cache; no screen creates one yet.
public interface CacheObserver {
}

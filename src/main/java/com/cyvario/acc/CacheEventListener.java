package com.cyvario.acc;

//What the download cache service is to the screens that use it; it asks for no member.
public interface CacheEventListener {
}

package com.selritra.OST.Naruto.Shippuden;

/** A cache action a screen holds back until the cache service is bound. */
public interface CacheTask {
}

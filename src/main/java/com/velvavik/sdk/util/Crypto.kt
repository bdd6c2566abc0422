package com.velvavik.sdk.util

/** Clock helper of the purchase requests. */
object Crypto {
    /**
     * Milliseconds since the start of the current hour. A 401 close to an hour's edge (see the
     * 401 retry in UptodownSdk and IAP) may come from a clock a little off the server's.
     */
    @JvmStatic
    fun getOffsetInMillis(): Long = System.currentTimeMillis() % 3_600_000L
}

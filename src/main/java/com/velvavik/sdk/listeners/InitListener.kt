package com.velvavik.sdk.listeners

/** Told how UptodownSdk.init ended. */
interface InitListener {
    fun onInitialized(androidId: String)
    fun onInitializedFailed(code: Int, msg: String)
}

package com.velvavik.models

/** Storage and RAM figures of the device, in bytes, sent along with a suggestion. */
class Memory {
    var totalMemory: Long = 0
    var freeMemory: Long = 0
    var totalRam: Long = 0
    var freeRam: Long = 0
}

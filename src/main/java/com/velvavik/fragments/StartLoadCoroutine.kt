/*
 * A suspending entry point that only fills the similar-apps section.
 */
package com.velvavik.fragments

internal suspend fun AppDetailsFragment.StartLoadCoroutine() {
    populateSimilares()
}

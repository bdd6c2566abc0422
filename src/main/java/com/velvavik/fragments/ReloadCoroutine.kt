/*
 * Invoking it only delegates to the fragment's addRelatedPosts.
 */
package com.velvavik.fragments

class ReloadCoroutine(private val fragment: AppDetailsFragment) {
    operator fun invoke() {
        fragment.addRelatedPosts()
    }
}

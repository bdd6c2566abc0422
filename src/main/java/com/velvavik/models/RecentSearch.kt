package com.velvavik.models

/** A query the user searched for; timestamp is epoch milliseconds as text. */
class RecentSearch {
    var query: String? = null
    var timestamp: String? = null
}

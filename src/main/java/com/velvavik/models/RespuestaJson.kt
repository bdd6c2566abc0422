package com.velvavik.models

/** A web reply: its body as text, whether the request failed, and the HTTP status code. */
class RespuestaJson {
    var json: String? = null
    var error: Boolean = false
    var statusCode: Int = 0
}

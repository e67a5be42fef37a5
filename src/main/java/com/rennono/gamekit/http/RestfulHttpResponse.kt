package com.rennono.gamekit.http

/** One answer of the game's server: its HTTP status and its body ("" when it had none). */
data class RestfulHttpResponse(val statusCode: Int, val body: String)

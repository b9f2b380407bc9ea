package unnamed

/** The server's plain answer to an action: a status code and a message. */
data class HttpResponseResult(val status: Int, val message: String)

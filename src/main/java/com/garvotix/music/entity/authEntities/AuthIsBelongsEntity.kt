/*
 * Holds a reply with an error code and message and a response that carries a boolean result and a
 * partner id.
 */
package com.garvotix.music.entity.authEntities

data class AuthIsBelongsEntity(
    val `collection`: List<Any>,
    val error: Error,
    val response: Response
) {
    data class Error(
        val code: Int,
        val message: String
    )

    data class Response(
        val `result`: Boolean,
        val partnerId: String
    )

}

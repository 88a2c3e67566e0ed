/*
 * Holds the reply to authorizing with a code: error details, plus a nested result with the user
 * id, phone, whether the user is new, two tokens and the subscription status.
 */
package com.garvotix.music.entity.authEntities

data class AuthorizeWithCodeEntity(
    val `collection`: List<Any>,
    val error: Error,
    val response: Response
) {
    data class Error(
        val code: Int,
        val message: String
    )

    data class Response(
        val `result`: Result
    )

    /**
     * Callers reach these fields through response.result, for example response.result.tokenJWT.
     */
    data class Result(
        val isNewUser: Boolean,
        val phone: String,
        val subscriptionStatus: SubscriptionStatus,
        val token: String,
        val tokenJWT: String,
        val userId: Int
    )

    /**
     * Status, trial and type are plain integers; no meaning for their values is set here.
     */
    data class SubscriptionStatus(
        val status: Int,
        val subtype: String,
        val trial: Int,
        val type: Int
    )

}

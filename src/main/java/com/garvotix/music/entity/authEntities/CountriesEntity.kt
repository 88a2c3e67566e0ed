/*
 * Holds a deserialized countries response: an untyped collection, an error code and message, and a
 * result list of countries with language, name and phone code.
 */
package com.garvotix.music.entity.authEntities

import java.io.Serializable

data class CountriesEntity(
    val collection: List<Any>,
    val error: Error,
    val response: Response
) : Serializable {
    data class Response(
        val result: List<Country>
    ) : Serializable

    data class Country(
        val lang: String,
        val name: String,
        val phone_code: String
    ) : Serializable

    data class Error(
        val code: Int,
        val message: String
    ) : Serializable

}

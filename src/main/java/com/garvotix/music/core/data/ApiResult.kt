/*
 * Pairs a result code, optional value and message; success means code SUCCESS.
 */
package com.garvotix.music.core.data

internal class ApiResult<T>(
    val resultCode: ApiResultCode,
    val value: T?,
    val message: String?
) {

    val isSuccessed: Boolean
        get() = resultCode == ApiResultCode.SUCCESS

}

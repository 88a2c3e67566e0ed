package com.garvotix.music.core.data

internal class ApiResult(
    val resultCode: ApiResultCode,
    val value: Any?,
    val message: String?
) {

    val isSuccessed: Boolean
        get() = resultCode == ApiResultCode.SUCCESS

}

/*
 * Holds a hash check's validity flag with a nullable User and SubStatus.
 */
package com.garvotix.music.core.data

import com.garvotix.music.core.data.legacy.entity.SubStatus
import com.garvotix.music.core.data.legacy.entity.User

class HashCheckResult(
    val isValid: Boolean,
    val user: User?,
    val status: SubStatus?
)

package com.garvotix.music.core.data

enum class BonusState {
    UNDEFINED,
    AVAILABLE,      //Бонус  доступен, еще не активирован
    PENDING,      //Бонус активирован, но ожидает подтверждения платежа
    ACTIVE,         //Бонус активен
    CLOSED;         //Бонус завершен или закрыт по требованию клиента

    /**
     * Each named state round-trips through fromString with the same string.
     */
    override fun toString(): String {
        return when (this) {
            AVAILABLE -> AVAILABLE_STR
            PENDING -> PENDING_STR
            ACTIVE -> ACTIVE_STR
            CLOSED -> CLOSED_STR
            else -> "undefined"
        }
    }

    companion object {
        private const val AVAILABLE_STR = "available"
        private const val PENDING_STR = "pending"
        private const val ACTIVE_STR = "active"
        private const val CLOSED_STR = "closed"

        /**
         * Unknown strings, including "undefined" or "Active", give UNDEFINED instead of throwing.
         */
        fun fromString(value: String) =
            when (value) {
                AVAILABLE_STR -> AVAILABLE
                PENDING_STR -> PENDING
                ACTIVE_STR -> ACTIVE
                CLOSED_STR -> CLOSED
                else -> UNDEFINED
            }
    }
}

/*
 * A Koin module holding one ServiceApi for the whole app.
 */
package com.garvotix.music.service.di

import com.garvotix.music.service.api.ServiceApi
import org.koin.dsl.module.module

object ServiceModule {

    val module = module {
        single { ServiceApi() }
    }
}

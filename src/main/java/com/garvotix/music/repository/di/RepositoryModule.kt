/*
 * Registers the repository layer's Koin bindings, mapping AuthorizeApi to its Retrofit-backed
 * implementation.
 */
package com.garvotix.music.repository.di

import com.garvotix.music.repository.api.AuthorizeApi
import com.garvotix.music.repository.impl.AuthorizeApiImpl

import org.koin.core.KoinContext
import org.koin.dsl.context.ModuleDefinition
import org.koin.dsl.module.module

object RepositoryModule {

    val module: (KoinContext) -> ModuleDefinition = module {
        // factory builds a new AuthorizeApiImpl on every injection instead of sharing one.
        factory<AuthorizeApi> { AuthorizeApiImpl() }
    }
}

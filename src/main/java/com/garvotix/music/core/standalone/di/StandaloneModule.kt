/*
 * Koin module that builds the three standalone auth view models. Each receives the Android
 * application and an AuthorizeApi resolved from the container.
 */
package com.garvotix.music.core.standalone.di

import com.garvotix.music.core.standalone.fragments.auth.vm.StandaloneAuthCountryViewModel
import com.garvotix.music.core.standalone.fragments.auth.vm.StandaloneAuthViewModel
import com.garvotix.music.core.standalone.fragments.auth.vm.StandaloneEnterCodeViewModel
import com.garvotix.music.repository.api.AuthorizeApi
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module.module

/**
 *  Контейнер для всех зависимостей standalone-экранов.
 */

object StandaloneModule {

  val module = module {

    /** StandaloneAuthViewModel **/

    factory {
      // A factory creates a new instance on every request, so callers never share a view model.
      StandaloneAuthViewModel(androidApplication(), get<AuthorizeApi>())
    }

    /** StandaloneAuthCountryViewModel **/

    factory {
      StandaloneAuthCountryViewModel(androidApplication(), get<AuthorizeApi>())
    }

    /** StandaloneEnterCodeViewModel **/

    factory {
      // Resolution fails if no loaded module defines an AuthorizeApi, and the same holds for all
      // three factories.
      StandaloneEnterCodeViewModel(androidApplication(), get<AuthorizeApi>())
    }
  }
}

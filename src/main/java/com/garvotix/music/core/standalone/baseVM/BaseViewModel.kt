/*
 * Base for standalone-screen view models that is also a coroutine scope on the main dispatcher.
 * Coroutines launched in it are cancelled when the view model is cleared.
 */
package com.garvotix.music.core.standalone.baseVM

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import org.koin.standalone.KoinComponent
import kotlin.coroutines.CoroutineContext

/**
 *  Used as parent class when creating ViewModel for standalone screen
 *  @see com.garvotix.music.core.standalone.di.StandaloneModule
 */
open class BaseViewModel(private val app: Application) : AndroidViewModel(app),
                        KoinComponent,
                        CoroutineScope {

  /**
   * A supervisor job, so one failing child coroutine does not cancel its siblings or the scope.
   */
  private val scopeJob = SupervisorJob()
  override val coroutineContext: CoroutineContext = scopeJob + Dispatchers.Main

  override fun onCleared() {
    // Cancels only the children, so scopeJob itself stays active.
    coroutineContext.cancelChildren()
    super.onCleared()
  }
}

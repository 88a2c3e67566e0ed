// Stands in for Koin 1.0's API (org.koin 1.x is not served by the registry).
package org.koin.android.ext.koin

import android.app.Application
import org.koin.dsl.context.ModuleDefinition

fun ModuleDefinition.androidApplication(): Application = get()

/*
 * Fragment extensions that use the host activity's support fragment manager to swap the fragment
 * in one container or go back.
 */
package com.garvotix.music.core.standalone.utils.extension

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.garvotix.music.R

val Fragment.manager: FragmentManager get() = requireActivity().supportFragmentManager

/**
 * The class name serves as both back-stack name and tag, so back restores the previous fragment.
 * requireActivity throws if detached.
 */
fun Fragment.setFragment(fragment: Fragment) {
    requireActivity()
        .supportFragmentManager
        .beginTransaction()
        .addToBackStack(fragment::class.java.name)
        .replace(R.id.fragment_container, fragment, fragment::class.java.name)
        .commit()
}

/**
 * Pops the latest back-stack entry asynchronously.
 */
fun Fragment.backStack() = requireActivity().supportFragmentManager.popBackStack()

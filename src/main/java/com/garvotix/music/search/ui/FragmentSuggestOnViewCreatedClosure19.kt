/*
 * Click listener that runs Auth's preference action only when Auth reports no authorization;
 * otherwise the click does nothing.
 */
package com.garvotix.music.search.ui

import android.view.View
import com.garvotix.music.core.data.legacy.Auth

object FragmentSuggestOnViewCreatedClosure19: View.OnClickListener {

    override fun onClick(view: View?) {
        if (!Auth.isAuth()) {
            Auth.performActionForAllowPreferences()
        }
    }

}

/*
 * Turns a category into its name, returned as a CharSequence.
 */
package com.garvotix.music.people.ui

import com.garvotix.music.core.data.legacy.entity.Category

object FragmentPeopleOnViewCreatedClosure6x1x1 : (Category) -> CharSequence {

    override fun invoke(genre: Category): CharSequence {
        return genre.name
    }
}

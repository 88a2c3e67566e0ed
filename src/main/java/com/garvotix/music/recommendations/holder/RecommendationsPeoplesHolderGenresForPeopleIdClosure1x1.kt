/*
 * A function object that turns a category into its name with the first character upper-cased,
 * returned as a CharSequence.
 */
package com.garvotix.music.recommendations.holder

import com.garvotix.music.core.data.legacy.entity.Category

internal object RecommendationsPeoplesHolderGenresForPeopleIdClosure1x1 : (Category) -> CharSequence {
    override fun invoke(category: Category): CharSequence {
        return category.name.capitalize()
    }
}

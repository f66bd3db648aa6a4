package org.elderel.app.categories

import org.elderel.app.data.CategoryGroup
import org.elderel.app.data.NewsCategory

/** A set of available categories sharing one group; [group] is null for the ungrouped ones. */
data class AvailableCategorySection(val group: CategoryGroup?, val categories: List<NewsCategory>)

// Stand-in for Google Play services' Drive queries (play-services-drive is not served): a query on file titles,
// as the Drive client stand-in in ../Drive.kt answers it.
package com.google.android.gms.drive.query

object SearchableField {
    const val TITLE = "title"
}

class Filter internal constructor(internal val field: String, internal val value: String)

object Filters {
    @JvmStatic fun eq(field: String, value: String) = Filter(field, value)
}

class Query private constructor(private val filters: List<Filter>) {
    internal fun matches(title: String) = filters.all { it.field != SearchableField.TITLE || it.value == title }

    class Builder {
        private val filters = ArrayList<Filter>()
        fun addFilter(filter: Filter) = apply { filters.add(filter) }
        fun build() = Query(filters)
    }
}

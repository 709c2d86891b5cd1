package dev.cat.coffee.authenticator

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

// every shown text under a view, in layout order
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

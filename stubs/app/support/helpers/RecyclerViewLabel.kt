// Stand-in for RecyclerView.s(), a member the minified RecyclerView had: the view's label for
// messages, naming the view, its adapter, its layout manager and its context.
package app.support.helpers

import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.s(): String =
    " " + toString() + ", adapter:" + adapter + ", layout:" + layoutManager + ", context:" + context

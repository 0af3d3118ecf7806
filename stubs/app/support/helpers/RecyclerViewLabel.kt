// Stand-in for RecyclerView.exceptionLabel(), which the real RecyclerView keeps package-private:
// the view's label for messages, naming the view, its adapter, its layout manager and its context.
package app.support.helpers

import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.exceptionLabel(): String =
    " " + toString() + ", adapter:" + adapter + ", layout:" + layoutManager + ", context:" + context

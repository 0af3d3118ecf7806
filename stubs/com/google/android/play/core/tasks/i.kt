// Stand-in for the minified Play Core task class `i` (the old Play Core library is not served
// here): a task whose result is not set yet; only its constructor is called.
package com.google.android.play.core.tasks

class i<T>

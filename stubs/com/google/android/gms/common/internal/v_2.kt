// Stand-in for Play services' conversion of a run call into a task (see y4).
package com.google.android.gms.common.internal

import com.google.android.gms.tasks.Task

object v_2 {
    fun <C, R> o(call: C, converter: (C) -> R) = Task(converter(call))
}

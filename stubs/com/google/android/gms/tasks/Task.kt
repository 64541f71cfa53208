// Stand-in for Play services' tasks (see com.google.android.gms.wearable): every task here is complete when it is made.
package com.google.android.gms.tasks

class Task(val result: Any?) {
    /**
     * Runs the listener at once; Play services posts it to the main thread.
     */
    fun addOnSuccessListener(listener: OnSuccessListener) = also { listener.onSuccess(result) }

    fun addOnCompleteListener(listener: OnCompleteListener) = also { listener.onComplete(this) }
}

fun interface OnSuccessListener {
    fun onSuccess(result: Any?)
}

fun interface OnCompleteListener {
    fun onComplete(task: Task)
}

package I9

import D9.r_2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/** Answers [result] with success once the task has completed. */
class d_2(private val result: r_2, kind: Int) : OnCompleteListener {
    override fun onComplete(task: Task) = result.a(null)
}

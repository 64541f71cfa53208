package I9

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import io.flutter.plugin.common.MethodChannel

/** Answers [result] with success once the task has completed. */
class d_2(private val result: MethodChannel.Result, kind: Int) : OnCompleteListener {
    override fun onComplete(task: Task) = result.success(null)
}

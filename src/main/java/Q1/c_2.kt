package Q1

import com.google.android.gms.tasks.OnSuccessListener

/** Hands a task's result to [callback]. */
class c_2(private val callback: (Any?) -> Unit, kind: Int) : OnSuccessListener {
    override fun onSuccess(result: Any?) = callback(result)
}

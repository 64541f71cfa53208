// Stand-in for the Flutter engine's reply to one method call: it keeps what the handler answered.
package D9

import E9.o_2

class r_2 : o_2 {
    var replied = false
    var value: Any? = null
    var error: String? = null

    override fun a(value: Any?) {
        replied = true
        this.value = value
    }

    override fun c(code: String, message: String?, details: Any?) {
        replied = true
        error = code
    }
}

// Stand-in for the Wear data layer's put request (see y4): [c] its data map, [g] the request that the client puts.
package h2

import y4.e_2

class b_2(val path: String) {
    val c = e_2()

    fun g() = this

    companion object {
        fun j(path: String) = b_2(path)
    }
}

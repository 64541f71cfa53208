// Stand-in for the Wear data layer's nodes and its read call (see y4).
package z4

import android.net.Uri

import y4.c_2
import y4.h_2

/** A node: [a] its id. */
class U_2(val a: String)

/** A call that reads the items that [uri] matches, run by the client it is handed to. */
class j_2(client: h_2, val uri: Uri, val filterType: Int) {
    var items = listOf<c_2>()
}

object a_2 {
    /** The converter from a run read call to its first item, or null. */
    val d = { call: j_2 -> call.items.firstOrNull() }
}

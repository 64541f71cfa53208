// Stand-in for the Wear data layer of Google Play services, which no registry serves: the data items live in
// this process, shared by every client, each under its uri wear://NODE/PATH.
package y4

import android.content.Context
import android.net.Uri

import com.google.android.gms.tasks.Task

import h2.b_2

import z4.U_2
import z4.j_2

/** A data item: its [uri] and its data map. */
class c_2(val uri: Uri, val data: e_2)

/** A data map: [a] its values. */
class e_2 {
    val a = mutableMapOf<String, Any?>()
}

/** Capability info: [S] the connected nodes. */
class a_2(private val nodes: Set<U_2>) {
    fun S() = nodes
}

/** The data client of the node [nodeId]. */
class h_2(private val nodeId: String) {
    /** Puts the request's item on this node, replacing the one at its path. */
    fun d(request: b_2) {
        val uri = Uri.Builder().scheme("wear").authority(nodeId).path(request.path).build()
        items[uri] = c_2(uri, request.c)
    }

    /** Deletes the items that [uri] matches; the task's result is how many. */
    fun c(uri: Uri, filterType: Int): Task {
        val matched = matching(uri, filterType)
        matched.forEach { items.remove(it.uri) }
        return Task(matched.size)
    }

    fun asGoogleApiClient() = this

    /** Runs [call] and hands it back. */
    fun a(call: j_2) = call.also { it.items = matching(it.uri, it.filterType) }

    companion object {
        val items = mutableMapOf<Uri, c_2>()
        val nodes = mutableSetOf<U_2>()

        fun a(context: Context) = h_2("phone")

        /** The capability lookup: the nodes connected now. */
        fun connectedNodes() = Task(a_2(nodes.toSet()))

        /**
         * The items on the node that the authority of [uri] names (`*`: every node) whose path equals the path
         * of [uri] (filterType 0) or starts with it (filterType 1).
         */
        fun matching(uri: Uri, filterType: Int) = items.values.filter {
            (uri.authority == "*" || uri.authority == it.uri.authority) &&
                if (filterType == 0) it.uri.path == uri.path else it.uri.path!!.startsWith(uri.path!!)
        }
    }
}

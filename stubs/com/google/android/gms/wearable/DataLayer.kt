// Stand-in for the Wear data layer of Google Play services. Its library is served, but its clients work only
// through the Play services app and a paired watch, which are not here: this plays them. The data items live in
// this process, shared by every client, each under its uri wear://NODE/PATH.
package com.google.android.gms.wearable

import android.content.Context
import android.net.Uri

import com.google.android.gms.tasks.Task

/** A node: its [id]. */
class Node(val id: String)

/** The [nodes] that have one capability. */
class CapabilityInfo(val nodes: Set<Node>)

/** A data map: its [values]. */
class DataMap {
    val values = mutableMapOf<String, Any?>()

    fun putString(key: String, value: String) {
        values[key] = value
    }

    operator fun get(key: String) = values[key]
}

/** A data item: its [uri] and its [dataMap]. */
class DataItem(val uri: Uri, val dataMap: DataMap)

/** A data item seen as its [dataMap]. */
class DataMapItem(val dataMap: DataMap) {
    companion object {
        fun fromDataItem(item: DataItem) = DataMapItem(item.dataMap)
    }
}

/** A put request: its [path] and [dataMap]; [asPutDataRequest] is the request that a client puts. */
class PutDataMapRequest(val path: String) {
    val dataMap = DataMap()

    /**
     * Returns the request itself, whereas Play services builds a separate PutDataRequest.
     */
    fun asPutDataRequest() = this

    companion object {
        fun create(path: String) = PutDataMapRequest(path)
    }
}

object Wearable {
    /** The data client of the phone. */
    fun getDataClient(context: Context) = DataClient("phone")

    fun getCapabilityClient(context: Context) = CapabilityClient()
}

/** The capability lookup: [nodes] by capability, each connected and reachable. */
class CapabilityClient {
    /**
     * Ignores filterType, so every node listed counts as reachable; Play services leaves out
     * unreachable nodes under FILTER_REACHABLE.
     */
    fun getCapability(capability: String, filterType: Int) = Task(CapabilityInfo(nodes[capability].orEmpty()))

    companion object {
        const val FILTER_REACHABLE = 1
        val nodes = mutableMapOf<String, Set<Node>>()
    }
}

/** The data client of the node [nodeId]. */
class DataClient(private val nodeId: String) {
    /** Puts the request's item on this node, replacing the one at its path. */
    fun putDataItem(request: PutDataMapRequest) {
        // Stores the item at once and returns nothing, whereas Play services returns a Task of the
        // stored item.
        val uri = Uri.Builder().scheme("wear").authority(nodeId).path(request.path).build()
        items[uri] = DataItem(uri, request.dataMap)
    }

    /** Deletes the items that [uri] matches; the task's result is how many. */
    fun deleteDataItems(uri: Uri, filterType: Int): Task {
        val matched = matching(uri, filterType)
        matched.forEach { items.remove(it.uri) }
        return Task(matched.size)
    }

    /** The item at [uri]; the task's result is null when there is none. */
    fun getDataItem(uri: Uri) = Task(items[uri])

    companion object {
        const val FILTER_LITERAL = 0
        const val FILTER_PREFIX = 1
        val items = mutableMapOf<Uri, DataItem>()

        /**
         * The items on the node that the authority of [uri] names (`*`: every node) whose path equals the path
         * of [uri] (FILTER_LITERAL) or starts with it (FILTER_PREFIX).
         */
        private fun matching(uri: Uri, filterType: Int) = items.values.filter {
            (uri.authority == "*" || uri.authority == it.uri.authority) &&
                if (filterType == FILTER_LITERAL) it.uri.path == uri.path else it.uri.path!!.startsWith(uri.path!!)
        }
    }
}

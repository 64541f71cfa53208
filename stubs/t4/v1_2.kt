// Stand-in for the Wear data layer's view of a data item's map (see y4).
package t4

import y4.c_2

class v1_2(item: c_2) {
    val a_4: Any = item.data
}

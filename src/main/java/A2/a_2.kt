package A2

object a_2 {
    /** Called before each notification channel is built; its callers show no work for it. */
    fun z() {}
}

package app.notify

/** Session ids that notifications hand to the UI engine, held until its consume call reads them. */
object SessionBridge {
    /**
     * Each field holds only the latest id: a second notification overwrites an id not yet
     * consumed.
     */
    var pendingViewSessionId: Int? = null
    var pendingStopSessionId: Int? = null
}

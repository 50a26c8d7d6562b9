/*
 * Declares the four events that BoardConnectionMachine.reduce turns into the next connection
 * state.
 */
package ca.alvoro.tv

/** Inputs to [BoardConnectionMachine]. */
sealed class BoardConnectionEvent {
    data object PageStarted : BoardConnectionEvent()

    data object PageFinished : BoardConnectionEvent()

    /**
     * From Showing this starts Reconnecting at attempt 1, and from any other state it adds one.
     */
    data object TransportFailed : BoardConnectionEvent()
    data object RetryTick : BoardConnectionEvent()
}

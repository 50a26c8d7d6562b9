package ca.alvoro.tv

object BoardConnectionMachine {
    /**
     * A pure transition function with no side effects. The caller acts on the state it returns.
     */
    fun reduce(
        state: BoardConnectionState,
        event: BoardConnectionEvent,
    ): BoardConnectionState =
        when (event) {
            // A page start only switches to Loading from Showing; while reconnecting or
            // already loading the current state (and its attempt count) is kept.
            BoardConnectionEvent.PageStarted ->
                if (state is BoardConnectionState.Reconnecting ||
                    state is BoardConnectionState.Loading
                ) {
                    state
                } else {
                    // A load started from Showing has no earlier failure, so its attempt is 0.
                    BoardConnectionState.Loading()
                }
            // Finishing always returns to Showing and drops the attempt count, so the next failure
            // starts again at 1.
            BoardConnectionEvent.PageFinished -> BoardConnectionState.Showing
            // Example: Loading(2) fails to Reconnecting(3), and a further failure gives
            // Reconnecting(4).
            BoardConnectionEvent.TransportFailed ->
                BoardConnectionState.Reconnecting(
                    when (state) {
                        is BoardConnectionState.Reconnecting -> state.attempt + 1
                        is BoardConnectionState.Loading -> state.attempt + 1
                        // A failure while showing starts backoff fresh at attempt 1.
                        BoardConnectionState.Showing -> 1
                    },
                )
            // The countdown fired. Only Reconnecting moves on to a new load.
            BoardConnectionEvent.RetryTick ->
                when (state) {
                    is BoardConnectionState.Reconnecting -> BoardConnectionState.Loading(state.attempt)
                    else -> state
                }
        }
}

package ca.alvoro.tv

/**
 * The board-connection presentation state. It decides only which page is shown
 * and the attempt counter.
 */
sealed class BoardConnectionState {
    /** A load in progress; attempt 0 = no previous failure. */
    data class Loading(val attempt: Int = 0) : BoardConnectionState()

    /** Backing off after a failed load; attempt = 1 on the first backoff, climbing while failures persist. */
    data class Reconnecting(val attempt: Int) : BoardConnectionState()

    /** The board is shown. */
    data object Showing : BoardConnectionState() {
        /**
         * Gives a fixed name in logs; the data classes also print their attempt.
         */
        override fun toString(): String = "Showing"
    }
}

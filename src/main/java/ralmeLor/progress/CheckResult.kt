package ralmeLor.progress

enum class CheckResult {
    Success,
    Error,
    Stopped;

    companion object {
        /**
         * Error if any is Error, else Stopped if any is Stopped, else Success.
         */
        fun Join(results: Iterable<CheckResult>): CheckResult =
            when {
                results.contains(Error) -> Error
                results.contains(Stopped) -> Stopped
                else -> Success
            }
    }
}

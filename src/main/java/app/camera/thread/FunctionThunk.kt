package app.camera.thread

/**
 * A function that delegates to an underlying lambda.
 */
class FunctionThunk(val action: () -> Unit) : () -> Unit {

    /**
     * Runs the wrapped action each time; its exceptions propagate to the caller.
     */
    override fun invoke() {
        action.invoke()
    }
}

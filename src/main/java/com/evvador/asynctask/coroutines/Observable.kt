package com.evvador.asynctask.coroutines

import com.evvador.utility.Debug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs a callable in the background and hands its result to onResult on the main thread. An
 * exception thrown by the callable or by onResult goes to onError, also on the main thread.
 */
class Observable {

    companion object {
        private const val TAG = "Observable"

        @JvmOverloads
        fun <T> fromCallable(
            callable: () -> T,
            onResult: (T) -> Unit,
            onError: (Throwable) -> Unit = { throwable -> Debug.e(TAG, "Throwable ${throwable.message}") }
        ) {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val result = withContext(Dispatchers.IO) { callable() }
                    onResult(result)
                } catch (throwable: Throwable) {
                    onError(throwable)
                }
            }
        }
    }
}

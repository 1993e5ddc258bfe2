package app.contract

import android.content.Context
import android.content.Intent
import result.SyncResult

/** Describes how to build the launch [Intent] for an input and how to read the returned result. */
abstract class ActivityContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    /**
     * The intent may be null, for example when the Activity finished without setting result data.
     */
    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /**
     * Returns a result that is already available without launching an Activity,
     * or null when the Activity has to be launched.
     */
    open fun getSynchronousResult(context: Context, input: I): SyncResult<O>? = null
}

/*
 * Checks the activity contract under Robolectric with a small contract that builds a pick intent
 * carrying a prefix and reads a picked word back only on an OK result. The test expects the
 * default synchronous result to be null, then overrides it in an anonymous subclass to show that a
 * known value comes back without launching anything.
 */
package app.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import result.SyncResult

@RunWith(RobolectricTestRunner::class)
class ActivityContractTest {
    /**
     * Open so the test can subclass it again and override only the synchronous result.
     */
    private open class PickWord : ActivityContract<String, String?>() {
        override fun createIntent(context: Context, input: String) =
            Intent(Intent.ACTION_PICK).putExtra("prefix", input)

        /**
         * Any result code other than RESULT_OK gives null; with RESULT_OK, a null intent also
         * gives null through the safe call.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) =
            if (resultCode == Activity.RESULT_OK) intent?.getStringExtra("word") else null
    }

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun contractBuildsTheIntentAndReadsTheResult() {
        val contract = PickWord()
        assertEquals("ga", contract.createIntent(context, "ga").getStringExtra("prefix"))
        assertEquals("galt", contract.parseResult(Activity.RESULT_OK, Intent().putExtra("word", "galt")))
        assertNull(contract.parseResult(Activity.RESULT_CANCELED, null))
        assertNull(contract.getSynchronousResult(context, "ga"))

        val known = object : PickWord() {
            override fun getSynchronousResult(context: Context, input: String) = SyncResult<String?>(input)
        }
        assertEquals("galt", known.getSynchronousResult(context, "galt")!!.value)
    }
}

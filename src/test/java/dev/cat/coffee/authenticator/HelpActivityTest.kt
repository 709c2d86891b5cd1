/*
 * Checks that each of HelpActivity's three questions loads its asset page into a WebView and opens
 * and closes its answer while the arrow turns, first in the default locale and then in Russian.
 * endAngle reads where the arrow's animation ends, and check walks the questions.
 */
package dev.cat.coffee.authenticator

import android.view.View
import android.view.animation.Transformation
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {
    // the angle at which the arrow's last started animation ends: 180 up, 0 down
    private fun endAngle(arrow: View): Float {
        val t = Transformation()
        arrow.animation.run { initialize(1, 1, 1, 1); getTransformation(0, t); getTransformation(duration, t) }
        // For a pure rotation the first matrix value is its cosine, so it is -1 at 180 degrees and
        // 1 at 0; a negative value counts as 180.
        return if (FloatArray(9).also(t.matrix::getValues)[0] < 0) 180f else 0f
    }

    // each question shows its asset page and opens and closes it, the arrow turning each way
    private fun check(suffix: String) {
        val a = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        fun view(name: String) = a.findViewById<View>(a.resources.getIdentifier(name, "id", a.packageName))!!
        for (n in 1..3) {
            val page = "help_a$n$suffix.html"
            assertEquals("file:///android_asset/$page", shadowOf(view("wv_a$n") as WebView).lastLoadedUrl)
            // Throws if the loaded page is not among the assets.
            a.assets.open(page).close()
            for ((shown, angle) in listOf(View.VISIBLE to 180f, View.GONE to 0f)) {
                view("ll_q$n").performClick()
                assertEquals(shown, view("ll_a$n").visibility)
                assertEquals(angle, endAngle(view("iv_q${n}_arrow")))
            }
        }
    }

    @Test
    fun questionsOpenAndCloseTheirAnswersInEnglishAndRussian() {
        check("")
        val saved = Locale.getDefault()
        // Set before the activity is built so that it picks the _ru pages; restored in finally.
        Locale.setDefault(Locale("ru", "RU"))
        try { check("_ru") } finally { Locale.setDefault(saved) }
    }
}

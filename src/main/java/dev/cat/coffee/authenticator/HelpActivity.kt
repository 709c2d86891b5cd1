/*
 * Runs the help screen, with a toolbar menu button, three FAQ answers and tap handlers that fold
 * each answer in or out. A tap on the navigation icon gives the shared bottom sheet an "action"
 * argument and a click listener, then shows it. The listener sends the menu item ids to other
 * activities, or recreates this one. The answer pages are bundled HTML assets, picked by the
 * default locale. Each question row flips its answer's visibility and rotates its arrow; on
 * expand, it scrolls the row to the top after 500 ms.
 */
package dev.cat.coffee.authenticator

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_help.*
import java.util.Locale

class HelpActivity : AppCompatActivity() {

    /**
     * One fragment instance serves every opening of the menu; its arguments and listener are set
     * again on each navigation click before show.
     */
    val bottomSheetFragment = BottomSheetFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_help)
        setSupportActionBar(toolbar)

        //Add menu button that opens the bottom sheet
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                bottomSheetFragment.arguments = (Bundle().apply { putString("action", "MainAppMenu") })
                bottomSheetFragment.setMOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Ids other than the three below do nothing here, and a null view throws
                        // at the non-null assertion.
                        when (v!!.id) {
                            R.id.nav_otp1 -> startActivity(Intent(this@HelpActivity, MainActivity::class.java))
                            R.id.nav_sync -> startActivity(Intent(this@HelpActivity, SyncActivity::class.java))
                            R.id.nav_help -> {
                                bottomSheetFragment.dismiss()
                                // Picking help while already on it dismisses the sheet and then
                                // rebuilds this activity, so onCreate runs again.
                                this@HelpActivity.recreate()
                            }
                        }
                    }
                })
                bottomSheetFragment.show(supportFragmentManager, bottomSheetFragment.tag)
            }
        })

        //Init content - [FAQ] list
        //Loading languages for different WebViews
        if (Locale.getDefault().toString() == "ru_RU") {
            // WebView Russian
            wv_a1.loadUrl("file:///android_asset/help_a1_ru.html")
            wv_a2.loadUrl("file:///android_asset/help_a2_ru.html")
            wv_a3.loadUrl("file:///android_asset/help_a3_ru.html")
        } else {
            // WebView English
            wv_a1.loadUrl("file:///android_asset/help_a1.html")
            // Only an exact "ru_RU" match gets the Russian pages, so a locale such as "ru_BY", or
            // plain "ru", falls through to English.
            wv_a2.loadUrl("file:///android_asset/help_a2.html")
            wv_a3.loadUrl("file:///android_asset/help_a3.html")
        }

        //ShowHide logic for Question1
        ll_q1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only VISIBLE counts as open, so an INVISIBLE or GONE answer is shown on the next
                // tap.
                if (ll_a1.visibility == View.VISIBLE) {
                    ll_a1.visibility = View.GONE
                    iv_q1_arrow.startAnimation(AnimationUtils.loadAnimation(this@HelpActivity, R.anim.rotate_to_bottom))
                } else {
                    ll_a1.visibility = View.VISIBLE
                    iv_q1_arrow.startAnimation(AnimationUtils.loadAnimation(this@HelpActivity, R.anim.rotate_to_top))
                    //animation of question scroll - to top of the screen
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            // The 500 ms delay lets the newly visible answer lay out before the
                            // scroll. ll_q1.top is read when the runnable runs, and smoothScrollTo
                            // clamps to the scroll range, so a row near the bottom stops short of
                            // the top. For example, a row with top 800 scrolls to y 800 only if
                            // the content is tall enough.
                            scrollView.smoothScrollTo(0, ll_q1.top)
                        }
                    }, 500)
                }
            }
        })

        //ShowHide logic for Question2
        ll_q2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (ll_a2.visibility == View.VISIBLE) {
                    ll_a2.visibility = View.GONE
                    iv_q2_arrow.startAnimation(AnimationUtils.loadAnimation(this@HelpActivity, R.anim.rotate_to_bottom))
                } else {
                    ll_a2.visibility = View.VISIBLE
                    iv_q2_arrow.startAnimation(AnimationUtils.loadAnimation(this@HelpActivity, R.anim.rotate_to_top))
                    //animation of question scroll - to top of the screen
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            // Same expand-then-scroll steps as the first question, with the second
                            // row's top as the target.
                            scrollView.smoothScrollTo(0, ll_q2.top)
                        }
                    }, 500)
                }
            }
        })

        //ShowHide logic for Question3
        ll_q3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (ll_a3.visibility == View.VISIBLE) {
                    ll_a3.visibility = View.GONE
                    iv_q3_arrow.startAnimation(AnimationUtils.loadAnimation(this@HelpActivity, R.anim.rotate_to_bottom))
                } else {
                    ll_a3.visibility = View.VISIBLE
                    iv_q3_arrow.startAnimation(AnimationUtils.loadAnimation(this@HelpActivity, R.anim.rotate_to_top))
                    //animation of question scroll - to top of the screen
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            // Same again for the third row; a second tap within 500 ms still lets
                            // the pending scroll run after the answer collapses.
                            scrollView.smoothScrollTo(0, ll_q3.top)
                        }
                    }, 500)
                }
            }
        })
    }
}

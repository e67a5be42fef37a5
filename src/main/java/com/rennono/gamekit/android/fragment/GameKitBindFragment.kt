/*
 * Shows the account-binding screen: when the fragment starts, it asks the base game kit for every
 * platform connection, then rebuilds two button rows, one for platforms already linked and one for
 * platforms still to link. Email and phone use fixed rows from the layout whose label and click
 * action change with the link state, while every other platform gets an inflated button whose
 * drawable is looked up by name. Clicks hand off to the host activity, which runs the email, phone
 * and platform connect flows and owns the loading overlay. refreshUI touches views, so
 * getAccountInfo calls it on the main thread and only while the view exists.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.rennono.gamekit.android.activity.GameKitFragmentBindActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.PlatformFilter
import com.rennono.gamekit.entities.PlatformConnectionInfo
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R

/**
 * fragment 绑定账号Fragment
 */
class GameKitBindFragment : GameKitBaseFragment() {

    /**
     * Host activity captured in onCreate; the methods below log an error and do nothing when it is
     * null.
     */
    private var gameKitFragmentBindActivity: GameKitFragmentBindActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException for any other host, so this fragment must be attached
        // to a GameKitFragmentBindActivity.
        gameKitFragmentBindActivity = activity as GameKitFragmentBindActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.gamekit_bind_fragment, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to this screen after a bind flow fetches fresh state
        // and redraws both rows.
        getAccountInfo()
    }

    /**
     * Returns silently when no base game kit is available, and logs an error and returns when the
     * host activity is missing.
     */
    fun getAccountInfo() {
        val baseGameKit = GameKitBridge.getBaseGameKit() ?: return
        val bindActivity = gameKitFragmentBindActivity
        bindActivity ?: return merror("gameKitFragmentBindActivity is null")
        // Shown before the request; hidden again in eventually, which follows both success and
        // failure.
        bindActivity.isShowLoadingOverlay(true)
        // Starts empty, so a failed fetch still reaches refreshUI with no items, which clears both
        // rows and hides both sections.
        var fetchLists: List<PlatformConnectionInfo> = ArrayList()
        val platformConnects = baseGameKit.fetchTotalConnectPlatforms()
        // The result is appended with plus, which builds a new list and reassigns the captured
        // variable.
        platformConnects.then { result ->
            fetchLists = fetchLists + result
            mdebug("getUserPlatformConnects -> then -> ${fetchLists.size} -> ${Thread.currentThread().name}")
        }
        platformConnects.otherwise { err ->
            mdebug("getUserPlatformConnects -> otherwise -> ${err.message} -> ${Thread.currentThread().name}")
        }
        // Runs after then or otherwise, so fetchLists holds either the fetched items or nothing.
        platformConnects.eventually {
            bindActivity.isShowLoadingOverlay(false)
            // The view work is posted to the main thread because refreshUI reads and changes
            // views.
            bindActivity.runOnUiThread {
                // The screen may have been left before the fetch answered; then there is no view.
                view ?: return@runOnUiThread
                refreshUI(fetchLists)
                mdebug("getUserPlatformConnects -> otherwise -> GameKitBindFragment.isVisible=$isVisible")
            }
        }
    }

    /**
     * Clears both rows and rebuilds them from the list; an item's uuid decides its state, empty or
     * null meaning not linked. Example: EMAIL with uuid "", PHONE with uuid "u1" and nickname "n",
     * and another platform with uuid "": the email row shows the connect text and opens email
     * binding, the phone row shows "n" and ignores clicks, and the third platform becomes a button
     * in the unconnected row.
     */
    internal fun refreshUI(lists: List<PlatformConnectionInfo>) {
        // Logged on every refresh, including after a failed fetch.
        GAAnalytics.INSTANCE.logEvent("Dialog_link")
        val gamekit_connected_content =
            requireView().findViewById<LinearLayout>(R.id.gamekit_connected_content)
        // Clearing first stops repeated refreshes from adding the same buttons twice.
        gamekit_connected_content.removeAllViews()
        val gamekit_unconnected_content =
            requireView().findViewById<LinearLayout>(R.id.gamekit_unconnected_content)
        gamekit_unconnected_content.removeAllViews()
        for (connectInfo in lists) {
            // The host is checked per item, so a null host logs one error for each item and builds
            // nothing.
            when (val ctx = gameKitFragmentBindActivity) {
                null -> merror("gameKitFragmentBindActivity is null")
                else -> {
                    when (connectInfo.platform) {
                        RevealedPlatform.EMAIL -> {
                            // TextUtils.isEmpty is true for both null and "", so both count as not
                            // linked.
                            when (TextUtils.isEmpty(connectInfo.uuid)) {
                                true -> {
                                    requireView().findViewById<AppCompatTextView>(R.id.gamekit_bind_email).text =
                                        ctx.getString(R.string.gamekit_connect_email)
                                    requireView().findViewById<LinearLayout>(R.id.gamekit_login_with_email).setOnClickListener {
                                        GAAnalytics.INSTANCE.logEvent(
                                            "Dialog_link_choose_method",
                                            mapOf("bind_method" to "email_large_button")
                                        )
                                        // The host activity takes over the email binding flow.
                                        ctx.toBindEmail()
                                    }
                                }

                                else -> {
                                    requireView().findViewById<AppCompatTextView>(R.id.gamekit_bind_email).text =
                                        connectInfo.nickname
                                    // The empty listener replaces any bind listener set by an
                                    // earlier refresh, so a linked email row no longer opens
                                    // binding.
                                    requireView().findViewById<LinearLayout>(R.id.gamekit_login_with_email)
                                        .setOnClickListener { }
                                }
                            }
                        }

                        RevealedPlatform.PHONE -> {
                            when (TextUtils.isEmpty(connectInfo.uuid)) {
                                true -> {
                                    requireView().findViewById<AppCompatTextView>(R.id.gamekit_bind_phone).text =
                                        ctx.getString(R.string.gamekit_connect_phone)
                                    requireView().findViewById<LinearLayout>(R.id.gamekit_login_with_phone_layout)
                                        .setOnClickListener {
                                            GAAnalytics.INSTANCE.logEvent(
                                                "Dialog_link_choose_method",
                                                mapOf("bind_method" to "mobile_large_button")
                                            )
                                            // The host activity takes over the phone binding flow.
                                            ctx.toBindPhone()
                                        }
                                }

                                else -> {
                                    requireView().findViewById<AppCompatTextView>(R.id.gamekit_bind_phone).text =
                                        connectInfo.nickname
                                    // Same as the email row: a linked phone row drops its earlier
                                    // bind action.
                                    requireView().findViewById<LinearLayout>(R.id.gamekit_login_with_phone_layout)
                                        .setOnClickListener { }
                                }
                            }
                        }

                        else -> {
                            // Inflated without a parent; the margin step below casts the inner
                            // button's params to LinearLayout.LayoutParams, so its parent in that
                            // layout must be a LinearLayout.
                            val btn: View =
                                LayoutInflater.from(activity).inflate(R.layout.gamekit_platform_button, null)
                            val platform = connectInfo.platform.platform
                            // DEVICE always uses a fixed icon; any other platform looks up
                            // "gamekit_common_logo_" plus its platform string, so platform "x"
                            // maps to gamekit_common_logo_x. getIdentifier returns 0 when no such
                            // drawable exists.
                            val platformId = if (RevealedPlatform.DEVICE == connectInfo.platform) {
                                resources.getIdentifier(
                                    "gamekit_float_icon", "drawable", ctx.packageName
                                )
                            } else {
                                resources.getIdentifier(
                                    "gamekit_common_logo_$platform", "drawable", ctx.packageName
                                )
                            }
                            // With 0 the button keeps the background from its layout.
                            if (platformId != 0) {
                                btn.findViewById<Button>(R.id.gamekit_platfrom_button).background =
                                    ContextCompat.getDrawable(ctx, platformId)
                            }
                            when (TextUtils.isEmpty(connectInfo.uuid)) {
                                true -> {
                                    // Every button after the first one gets a left margin
                                    if (requireView().findViewById<LinearLayout>(R.id.gamekit_unconnected_content).childCount >= 1) {
                                        val btnLayoutParams =
                                            btn.findViewById<Button>(R.id.gamekit_platfrom_button).layoutParams as LinearLayout.LayoutParams
                                        // getDimension returns pixels as a float; toInt drops the
                                        // fraction.
                                        btnLayoutParams.leftMargin = ctx.resources.getDimension(
                                            R.dimen.gamekit_dimen_12dp
                                        ).toInt()
                                        btn.findViewById<Button>(R.id.gamekit_platfrom_button).layoutParams =
                                            btnLayoutParams
                                    }

                                    btn.findViewById<Button>(R.id.gamekit_platfrom_button)
                                        .setOnClickListener {
                                            // The event records the platform string rather than a
                                            // fixed button name.
                                            GAAnalytics.INSTANCE.logEvent(
                                                "Dialog_link_choose_method",
                                                mapOf("bind_method" to connectInfo.platform.platform)
                                            )
                                            // The host opens the connect page for this exact
                                            // platform.
                                            ctx.toConnectPage(connectInfo.platform)
                                        }
                                    // The button and its listener are built even when the filter
                                    // rejects the platform; it is only added when the filter
                                    // returns true, so a rejected platform shows nowhere and does
                                    // not count toward the margin check of later buttons.
                                    if (PlatformFilter.filter(connectInfo.platform)) {
                                        requireView().findViewById<LinearLayout>(R.id.gamekit_unconnected_content)
                                            .addView(btn)
                                    }
                                }

                                else -> {
                                    // Linked buttons follow the same margin rule but get no click
                                    // listener.
                                    if (requireView().findViewById<LinearLayout>(R.id.gamekit_connected_content).childCount >= 1) {
                                        val btnLayoutParams =
                                            btn.findViewById<Button>(R.id.gamekit_platfrom_button).layoutParams as LinearLayout.LayoutParams
                                        btnLayoutParams.leftMargin = ctx.resources.getDimension(
                                            R.dimen.gamekit_dimen_12dp
                                        ).toInt()
                                        btn.findViewById<Button>(R.id.gamekit_platfrom_button).layoutParams =
                                            btnLayoutParams
                                    }
                                    // Same filter as the unconnected row, so a rejected platform
                                    // is hidden whether or not it is linked.
                                    if (PlatformFilter.filter(connectInfo.platform)) {
                                        requireView().findViewById<LinearLayout>(R.id.gamekit_connected_content)
                                            .addView(btn)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Hides the phone row whenever the filter rejects PHONE, whatever its link state; this
        // method only ever hides it and never shows it again.
        if (!PlatformFilter.filter(RevealedPlatform.PHONE)) {
            requireView().findViewById<LinearLayout>(R.id.gamekit_login_with_phone_layout).visibility =
                View.GONE
        }
        // Each section's parent is hidden when its container has no buttons, and shown again
        // when a later refresh fills it.
        if (requireView().findViewById<LinearLayout>(R.id.gamekit_connected_content).childCount <= 0) {
            requireView().findViewById<RelativeLayout>(R.id.gamekit_connected_parent).visibility =
                View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.gamekit_connected_parent).visibility =
                View.VISIBLE
        }
        if (requireView().findViewById<LinearLayout>(R.id.gamekit_unconnected_content).childCount <= 0) {
            requireView().findViewById<RelativeLayout>(R.id.gamekit_unconnected_parent).visibility =
                View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.gamekit_unconnected_parent).visibility =
                View.VISIBLE
        }
        // The divider is only visible when both sections hold at least one button.
        if (requireView().findViewById<LinearLayout>(R.id.gamekit_connected_content).childCount <= 0 || requireView().findViewById<LinearLayout>(
                R.id.gamekit_unconnected_content
            ).childCount <= 0
        ) {
            requireView().findViewById<View>(R.id.gamekit_bind_divider).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.gamekit_bind_divider).visibility = View.VISIBLE
        }
    }
}

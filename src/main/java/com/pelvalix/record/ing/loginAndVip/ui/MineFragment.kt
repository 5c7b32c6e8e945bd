/*
 * Shows the same account-and-settings screen as the activity version, hosted in a fragment and
 * built in initViews. The name label and VIP button lead to the user or VIP page when logged in,
 * and to registration otherwise. Settings rows map by position to feedback, about, two
 * PrivacyActivity modes and an optional recommendation toggle. A UserEvent on the event bus
 * refreshes the label.
 */
package com.pelvalix.record.ing.loginAndVip.ui

import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.pelvalix.record.ing.R
import com.pelvalix.record.ing.activity.AboutUsActivity
import com.pelvalix.record.ing.activity.FeedbackActivity
import com.pelvalix.record.ing.activity.PrivacyActivity
import com.pelvalix.record.ing.ad.AdSdkHelper
import com.pelvalix.record.ing.adapter.SettingsAdapter
import com.pelvalix.record.ing.base.BaseFragment
import com.pelvalix.record.ing.manager.UserManager
import com.pelvalix.record.ing.loginAndVip.model.UserEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class MineFragment : BaseFragment() {
    /**
     * These getters go through requireView, which throws when the fragment has no view, so they
     * may only be read between view creation and onDestroyView.
     */
    private val tv_personal: TextView get() = requireView().findViewById(R.id.tv_personal)
    private val mVipButton: View get() = requireView().findViewById(R.id.mVipButton)
    private val recycler_mine: RecyclerView get() = requireView().findViewById(R.id.recycler_mine)
    override fun getLayoutId(): Int = R.layout.login_mine

    private fun openUserPage() {
        val user = UserManager.getInstance()
        if (user.isLoggedIn == true) {
            // Activities are launched through the host activity, because the startActivity helper
            // used here is an extension on a Context.
            requireActivity().startActivity<UserActivity>()
        } else {
            RegisterActivity.start(context, false)
        }
    }

    private fun openVipPage() {
        val user = UserManager.getInstance()
        if (user.isLoggedIn == true) {
            requireActivity().startActivity<VipActivity>()
        } else {
            RegisterActivity.start(context, true)
        }
    }

    private fun refreshUserName(){
        val user = UserManager.getInstance()
        if (user.isLoggedIn == true) {
            val user = user.user
            // loginType "1" displays username, otherwise nickName; isLoggedIn true is taken to mean
            // user is set.
            tv_personal.text =  if("1" == user!!.loginType) user.username else user.nickName
        } else {
            tv_personal.text = "登录/注册"
        }
    }

    /**
     * Delivered on the main thread because refreshUserName writes to a view. Like the getters, it
     * needs a live view, so events must not arrive after the view is gone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doEventMessage(event: UserEvent) {
        refreshUserName()
    }
    override fun initViews() {
        refreshUserStatusBar()
        registerEventBus()
        refreshUserName()  //刷新名称
        tv_personal.setOnClickListener {
            openUserPage()
        }
        mVipButton.setOnClickListener {
            openVipPage()
        }

        //设置项列表
        val data: ArrayList<Int> = arrayListOf(
            R.mipmap.login_mine_personal,
            R.mipmap.icon_set_feedback,
            R.mipmap.icon_set_about_us,
            R.mipmap.icon_set_privacy_policy,
            R.mipmap.icon_set_user_agreement
        )
        // The toggle row is appended only when the channel string matches, starting with the icon
        // for AdSdkHelper's current state. On other channels the list has five items and branch 5
        // never runs.
        if("vivo" == getString(R.string.channel)) {
            data.add(if(AdSdkHelper.isAdOpen()) R.mipmap.icon_set_notice_open else R.mipmap.icon_set_notice_close)
        }
        val adapter = SettingsAdapter(data)
        adapter.setOnItemClickListener { _, _, position ->
            when (position) {
                0 -> {
                    openUserPage()
                }
                1 -> {
                    requireActivity().startActivity<FeedbackActivity>()
                }
                2 -> {
                    requireActivity().startActivity<AboutUsActivity>()
                }
                3 -> {
                    // Rows 3 and 4 open the same activity and differ only in the int passed, 0 or
                    // 1.
                    PrivacyActivity.start(context, 0)
                }
                4 -> {
                    PrivacyActivity.start(context, 1)
                }
                5 -> {
                    // The current state decides the direction, and the icon and the stored flag
                    // change together. For example, when the state is closed, the row shows the
                    // open icon, setAdOpen(true) is saved and the "opened" toast appears.
                    if(AdSdkHelper.isAdOpen()) {
                        adapter.setItemIcon(position, R.mipmap.icon_set_notice_close)
                        AdSdkHelper.setAdOpen(false)
                        Toast.makeText(requireActivity(), "个性化推荐已关闭", Toast.LENGTH_SHORT).show()
                    } else {
                        adapter.setItemIcon(position, R.mipmap.icon_set_notice_open)
                        AdSdkHelper.setAdOpen(true)
                        Toast.makeText(requireActivity(), "个性化推荐已开启", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // The cast assumes the default SimpleItemAnimator. With change animations off, a row whose
        // icon was replaced redraws without a cross-fade.
        recycler_mine.layoutManager = LinearLayoutManager(context)
        (recycler_mine.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_mine.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

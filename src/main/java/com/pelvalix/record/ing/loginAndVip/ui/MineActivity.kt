/*
 * Shows the account-and-settings screen as an activity, with a name label and a VIP button above a
 * settings list. init wires the views, registers for the event bus and builds the list. Tapping
 * the label or the VIP button opens the user or VIP page when logged in, and registration
 * otherwise. A posted UserEvent reruns refreshUserName, so the label follows login changes. Rows
 * are identified only by position, so the icon list in init and the when branches in its click
 * listener must stay in the same order.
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
import com.pelvalix.record.ing.base.BaseActivity
import com.pelvalix.record.ing.manager.UserManager
import com.pelvalix.record.ing.loginAndVip.model.UserEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

// 设置页面
class MineActivity : BaseActivity() {
    /**
     * Each getter calls findViewById on every read and caches nothing, so it only finds a view
     * once the content holds R.layout.login_mine.
     */
    private val tv_personal: TextView get() = findViewById(R.id.tv_personal)
    private val mVipButton: View get() = findViewById(R.id.mVipButton)
    private val recycler_mine: RecyclerView get() = findViewById(R.id.recycler_mine)



    override fun getLayoutId(): Int = R.layout.login_mine


    /**
     * ThreadMode.MAIN delivers the event on the main thread, which the TextView write in
     * refreshUserName needs; the event's fields are not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doEventMessage(event: UserEvent) {
        refreshUserName()
    }

    private fun openUserPage() {
        val user = UserManager.getInstance()
        // Comparing with == true treats any value other than true as logged out.
        if (user.isLoggedIn == true) {
            startActivity<UserActivity>()
        } else {
            RegisterActivity.start(context, false)
        }
    }

    private fun openVipPage() {
        val user = UserManager.getInstance()
        if (user.isLoggedIn == true) {
            startActivity<VipActivity>()
        } else {
            RegisterActivity.start(context, true)
        }
    }

    private fun refreshUserName(){
        val user = UserManager.getInstance()
        if (user.isLoggedIn == true) {
            val user = user.user
            // Login type "1" shows username, any other type shows nickName; user is assumed
            // non-null whenever isLoggedIn is true.
            tv_personal.text = if("1" == user!!.loginType) user.username else user.nickName
        } else {
            tv_personal.text = "登录/注册"
        }
    }
    override fun init() {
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
        // The sixth row, a personalised-recommendation toggle, is added for only one channel, and
        // its first icon mirrors AdSdkHelper's state. Without it the list has five rows, so
        // position 5 can never be clicked.
        if("vivo" == getString(R.string.channel)) {
            data.add(if(AdSdkHelper.isAdOpen()) R.mipmap.icon_set_notice_open else R.mipmap.icon_set_notice_close)
        }
        val adapter =
            SettingsAdapter(data)
        adapter.setOnItemClickListener { _, _, position ->
            when (position) {
                0 -> {
                    openUserPage()
                }
                1 -> {
                    startActivity<FeedbackActivity>()
                }
                2 -> {
                    startActivity<AboutUsActivity>()
                }
                3 -> {
                    PrivacyActivity.start(context,0)
                }
                4 -> {
                    PrivacyActivity.start(context,1)
                }

                5 -> {
                    // The stored state is read first, then the icon and the state are flipped
                    // together. For example, when ads are open the row gets the closed icon and
                    // setAdOpen(false) is saved.
                    if(AdSdkHelper.isAdOpen()) {
                        adapter.setItemIcon(position,R.mipmap.icon_set_notice_close)
                        AdSdkHelper.setAdOpen(false)
                        Toast.makeText(this, "个性化推荐已关闭", Toast.LENGTH_SHORT).show()
                    }else{
                        adapter.setItemIcon(position,R.mipmap.icon_set_notice_open)
                        AdSdkHelper.setAdOpen(true)
                        Toast.makeText(this, "个性化推荐已开启", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // The cast below holds for the default animator; turning off change animations keeps a row
        // whose icon was swapped from cross-fading.
        recycler_mine.layoutManager = LinearLayoutManager(context)
        (recycler_mine.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_mine.adapter = adapter
    }
}

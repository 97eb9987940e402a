/*
 * Shows a launch screen that requests a splash ad through the GDTAdSdk library and then moves on
 * to MainActivity. onCreate reads behaviour flags from intent extras, and initPrivacy either asks
 * for privacy consent first or starts the fetch at once. fetchSplashAD builds the SplashAD with
 * this activity as its listener, so the SDK's callbacks drive what happens next. onADDismissed,
 * onZoomOut, onResume and onPause all meet in next(), where the canJump flag makes leaving wait
 * until the ad has ended and the page is in the foreground. When no ad arrives, onNoAD keeps the
 * screen up for a minimum time before leaving through the shared handler.
 */
package com.welroza.idphoto.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.ads.splash.SplashADZoomOutListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
import com.welroza.idphoto.MainActivity
import com.welroza.idphoto.MyApplication
import com.welroza.idphoto.R
import com.welroza.idphoto.tool.KeyMapUtils
import com.welroza.idphoto.ui.dialog.PrivacyPolicyDialog
import com.welroza.idphoto.ui.util.DownloadConfirmHelper
import com.welroza.idphoto.ui.util.SplashZoomOutManager
import com.welroza.idphoto.ui.util.ViewUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity(), SplashADZoomOutListener, View.OnClickListener {
    /**
     * Wall-clock milliseconds set in fetchSplashAD; onNoAD subtracts it to find how long the
     * screen has been shown.
     */
    private var fetchSplashADTime: Long = 0    //记录拉取广告的时间
    /**
     * Assigned in fetchSplashAD before the request starts; onADLoaded and the zoom-out callbacks
     * dereference it with !!, so they rely on that order.
     */
    private var splashAD: SplashAD? = null
    var container: ViewGroup? = null
    var skipView: TextView? = null
    private var loadAdOnlyView: LinearLayout? = null
    private var loadAdOnlyDisplayButton: Button? = null
    private var loadAdOnlyCloseButton: Button? = null
    private var loadAdOnlyRefreshButton: Button? = null
    private var loadAdOnlyStatusTextView: TextView? = null
    private var splashHolder: ImageView? = null
    /**
     * When false, onNoAD finishes without opening MainActivity, while next() opens it either way.
     */
    private var needStartDemoList = true
    /**
     * Picks fetch-only over fetch-and-show in fetchSplashAD, and lets onNoAD keep the screen open
     * to show the error.
     */
    private var loadAdOnly = false
    /**
     * Overwritten in onCreate from an extra that defaults to false; selects the full-screen fetch
     * calls and whether a developer logo is set.
     */
    private var isFullScreen = true
    private var showingAd = false
    private var fetchDelay: Int? = null // 拉取广告的超时时长，为空时传 0

    // 无广告时开屏页的最短停留时间（毫秒）
    private val minSplashTimeWhenNoAD = 2000
    /**
     * Main-looper handler for the delayed exit in onNoAD; onDestroy clears it so a pending exit is
     * dropped once the activity is destroyed.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        container = findViewById<ViewGroup>(R.id.splash_container)
        // The custom skip view is looked up only when requested; otherwise skipView stays null and
        // onADTick skips its text update.
        if (intent.getBooleanExtra("custom_skip_btn", false)) {
            skipView = findViewById<TextView>(R.id.skip_view)
            skipView?.visibility = View.VISIBLE
        }
        splashHolder = findViewById<ImageView>(R.id.splash_holder)
        val isNeedLogo = intent.getBooleanExtra("need_logo", true)
        needStartDemoList = intent.getBooleanExtra("need_start_demo_list", true)
        loadAdOnly = intent.getBooleanExtra("load_ad_only", false)
        supportZoomOutEnabled = intent.getBooleanExtra("support_zoom_out", true)
        isZoomOutInAnother = intent.getBooleanExtra("zoom_out_in_another", true)
        isFullScreen = intent.getBooleanExtra("is_full_screen", false)

        // An absent extra gives null, which getSplashAd turns into 0.
        fetchDelay = intent.getSerializableExtra("fetch_delay") as Int?

        if (loadAdOnly) {
            loadAdOnlyView?.visibility = View.VISIBLE
            loadAdOnlyStatusTextView?.setText(R.string.splash_loading)
            loadAdOnlyDisplayButton?.isEnabled = false
        }

        if (!isNeedLogo) {
            findViewById<View>(R.id.app_logo).visibility = View.GONE
        }
        // Android 12 及以上：为系统启动画面添加退出动画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Slides the system splash view up by its own height over 200 ms and removes it when
            // the animation ends, so it does not stay over this layout.
            splashScreen.setOnExitAnimationListener {
                // 使用 Y 轴平移动画
                val slideUp = ObjectAnimator.ofFloat(
                    /* target = */ it,
                    /* propertyName = */ View.TRANSLATION_Y,
                    /* ... values = */ 0f, -it.height.toFloat()
                ).apply {
                    interpolator = AnticipateInterpolator() // 设置插值器
                    duration = 200L // 设置动画时长
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) = Unit
                        override fun onAnimationEnd(animation: Animator) = it.remove()
                        override fun onAnimationCancel(animation: Animator) = Unit
                        override fun onAnimationRepeat(animation: Animator) = Unit
                    })
                }
                slideUp.start()
            }
        }

        // Called last so the container and skip view are already looked up when the fetch starts.
        initPrivacy()
    }

    private fun initPrivacy() {
        GlobalScope.launch(Dispatchers.Main) {
            // Consent counts as given once the PRIVACY key exists; until then the fetch waits for
            // the dialog's OK button.
            if (!KeyMapUtils.has(KeyMapUtils.PRIVACY)) {
                try {
                    PrivacyPolicyDialog().apply {
                        setOnOkClick {
                            fetchSplashAD(this@SplashActivity, this@SplashActivity.container, skipView, getPosId(), this@SplashActivity)
                        }
                        show(supportFragmentManager, "PrivacyPolicyDialog")
                    }
                } catch (e: Exception) {
                }
            } else {
                // The SDK is initialised with the application context right before the fetch.
                GDTAdSdk.init(MyApplication.context, "YOUR_GDT_APP_ID")
                fetchSplashAD(this@SplashActivity, container, skipView, getPosId(), this@SplashActivity)
            }
        }
    }

    private fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        // True only when no entry equals PERMISSION_DENIED, so an empty array also counts as all
        // granted.
        return grantResults.none {
            it == PackageManager.PERMISSION_DENIED
        }
    }

    /**
     * 拉取开屏广告。
     *
     * @param activity        展示广告的activity
     * @param adContainer     展示广告的大容器
     * @param skipContainer   自定义的跳过按钮（当前未使用）
     * @param posId           广告位ID
     * @param adListener      广告状态监听器
     */
    fun fetchSplashAD(activity: Activity?, adContainer: ViewGroup?, skipContainer: View?, posId: String?, adListener: SplashADListener?) {
        // Stored before the request so onNoAD measures time from the start of the fetch.
        fetchSplashADTime = System.currentTimeMillis()
        val splashAD =
            getSplashAd(activity, posId, adListener, fetchDelay).also {
                this.splashAD = it
            }

        // Four modes: load-only just fetches and leaves display for later, otherwise the ad is
        // fetched and shown in adContainer; each has a full-screen and a normal variant chosen by
        // isFullScreen.
        if (loadAdOnly) {
            if (isFullScreen) {
                splashAD.fetchFullScreenAdOnly()
            } else {
                splashAD.fetchAdOnly()
            }
        } else {
            if (isFullScreen) {
                splashAD.fetchFullScreenAndShowIn(adContainer)
            } else {
                splashAD.fetchAndShowIn(adContainer)
            }
        }
    }

    protected fun getSplashAd(activity: Activity?, posId: String?, adListener: SplashADListener?, fetchDelay: Int?): SplashAD {
        // A null fetchDelay is passed as 0.
        val tSplashAD = SplashAD(activity, posId, adListener, fetchDelay ?: 0)
        if (isFullScreen) {
            // The logo resource id comes from an extra, 0 when absent, and is set only for
            // full-screen ads.
            tSplashAD.setDeveloperLogo(intent.getIntExtra("developer_logo", 0))
        }
        return tSplashAD
    }

    override fun onADPresent() {
        Log.i("AD_DEMO", "SplashADPresent")
    }

    override fun onADClicked() {
    }

    override fun onADTick(millisUntilFinished: Long) {
        Log.i("AD_DEMO", "SplashADTick " + millisUntilFinished + "ms")
        // Rounds the remaining time to whole seconds, e.g. 4600 ms becomes 4.6 and then 5, and
        // fills SKIP_TEXT's %d with it.
        skipView?.text = String.format(SKIP_TEXT, Math.round(millisUntilFinished / 1000f))
    }

    override fun onADExposure() {
        Log.i("AD_DEMO", "SplashADExposure")
    }

    override fun onADLoaded(expireTimestamp: Long) {
        Log.i("AD_DEMO", "SplashADFetch expireTimestamp: ${expireTimestamp}, eCPMLevel = ${splashAD!!.ecpmLevel}")
        if (DownloadConfirmHelper.USE_CUSTOM_DIALOG) {
            // 设置下载类广告的二次确认弹窗
            splashAD!!.setDownloadConfirmListener(DownloadConfirmHelper.DOWNLOAD_CONFIRM_LISTENER)
        }
        if (loadAdOnly) {
            // The display button is enabled only after a successful load.
            loadAdOnlyDisplayButton?.isEnabled = true
            // 计算广告剩余有效期
            val validityPeriodInSeconds = (expireTimestamp - SystemClock.elapsedRealtime()) / 1000
            val minute: Long = validityPeriodInSeconds / 60
            val second: Long = validityPeriodInSeconds - minute * 60
            loadAdOnlyStatusTextView?.text = "加载成功,广告将在:" + minute + "分" + second + "秒后过期，请在此之前展示(showAd)"
        }
    }

    override fun onADDismissed() {
        Log.i("AD_DEMO", "SplashADDismissed")
        // zoomOutView is set only when the ad zoomed out inside this page, so that view is
        // detached before leaving.
        zoomOutView?.let {
            // 移除扩展区域
            ViewUtils.removeFromParent(it)
        }
        next()
    }

    override fun onNoAD(error: AdError) {
        val errorLog = String.format("LoadSplashADFail, eCode=%d, errorMsg=%s", error.errorCode, error.errorMsg)
        Log.i("AD_DEMO", errorLog)
        handler.post {
        }
        // In load-only mode, while no ad is showing, a failure just shows the error text and the
        // screen stays open.
        if (loadAdOnly && !showingAd) {
            // 加载广告失败
            loadAdOnlyStatusTextView?.text = errorLog
            return
        }
        val alreadyDelayMills = System.currentTimeMillis() - fetchSplashADTime
        // Waits the full minimum rather than the remainder unless it has already passed: after 500
        // ms it waits another 2000 ms, after 2500 ms it leaves at once, and at exactly 2000 ms it
        // still waits 2000 ms.
        val shouldDelayMills = if (alreadyDelayMills > minSplashTimeWhenNoAD) 0 else minSplashTimeWhenNoAD  // 无广告时至少停留 minSplashTimeWhenNoAD 毫秒
        handler.postDelayed({
            if (needStartDemoList) {
                startActivity(Intent(this, MainActivity::class.java))
            }
            this.finish()
        }, shouldDelayMills.toLong())
    }

    /**
     * Leaves only when canJump is already true; otherwise it just sets the flag. Because onPause
     * clears the flag, a dismiss that arrives while the page is in the background only sets it,
     * and the onResume call to next() then does the leaving.
     */
    private fun next() {
        if (canJump) {
            // MainActivity is started before the zoom-out handoff, and this activity finishes
            // afterwards.
            startActivity(Intent(this, MainActivity::class.java))
            try {
                // For an ad that zoomed out into the next page, the holder shows the ad's zoom-out
                // bitmap and SplashZoomOutManager receives the ad, its view and the decor view to
                // carry over; RESULT_OK marks that handoff.
                if (isZoomOut && isZoomOutInAnother) {
                    val zoomOutBitmap = splashAD?.zoomOutBitmap
                    if (zoomOutBitmap != null) {
                        splashHolder?.scaleType = ImageView.ScaleType.CENTER_CROP
                        splashHolder?.setImageBitmap(zoomOutBitmap)
                    }
                    SplashZoomOutManager.getInstance().setSplashInfo(splashAD, container?.getChildAt(0), window.decorView)
                    setResult(RESULT_OK)
                }
            } catch (e: Exception) {
                // A failure during the handoff is only printed, so finish() still runs.
                e.printStackTrace()
            }
            this.finish()
        } else {
            canJump = true
        }
    }

    /**
     * False until the first next() call or onResume; onPause resets it.
     */
    var canJump: Boolean = false

    override fun onPause() {
        super.onPause()
        canJump = false
    }

    override fun onResume() {
        super.onResume()
        next()
        // Set after next() so the following ad callback leaves right away.
        canJump = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the delayed exit that onNoAD may have posted.
        handler.removeCallbacksAndMessages(null)
    }

    // 开屏期间拦截 Home 键与返回键，仅在 loadAdOnlyView 可见时交给系统处理返回键
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK
            && loadAdOnlyView != null && loadAdOnlyView!!.visibility == View.VISIBLE
        ) {
            super.onKeyDown(keyCode, event)
        } else if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onClick(v: View) {
        when (v.id) {

            else -> {}
        }
    }

    private var isZoomOut: Boolean = false
    /**
     * Returned to the SDK by isSupportZoomOut; onCreate sets it from the support_zoom_out extra,
     * default true.
     */
    private var supportZoomOutEnabled: Boolean = true

    // 为 true 时把缩小后的广告交给下一个页面展示
    private var isZoomOutInAnother: Boolean = false

    /**
     * Recorded first because next() checks isZoomOut to decide on the handoff.
     */
    override fun onZoomOut() {
        isZoomOut = true
        Log.d("AD_DEMO", "onZoomOut")
        // Handing off to the next page leaves at once through next(); otherwise the ad's view
        // shrinks within this page's content view.
        if (isZoomOutInAnother) {
            next()
        } else {
            // 在当前页面内执行缩小动画
            zoomOutView = SplashZoomOutManager.getInstance().startZoomOut(
                container!!.getChildAt(0),
                findViewById(android.R.id.content),
                findViewById(android.R.id.content),
                object : SplashZoomOutManager.AnimationCallBack {
                    override fun animationStart(animationTime: Int) {
                        Log.d("AD_DEMO", "animationStart:$animationTime")
                    }

                    override fun animationEnd() {
                        Log.d("AD_DEMO", "animationEnd")
                        // 通知 SDK 缩小动画已结束
                        splashAD!!.zoomOutAnimationFinish()
                    }
                })
            // Hiding the splash layout leaves only the shrunken ad over the content; onADDismissed
            // later removes zoomOutView.
            findViewById<View>(R.id.splash_main).visibility = View.GONE
        }
    }

    override fun onZoomOutPlayFinish() {
        Log.d("AD_DEMO", "onZoomOutPlayFinish")
    }

    /**
     * Holds the view from an in-page zoom-out so onADDismissed can detach it; stays null
     * otherwise.
     */
    private var zoomOutView: ViewGroup? = null

    override fun isSupportZoomOut(): Boolean {
        return supportZoomOutEnabled
    }

    fun getPosId(): String {
        return "YOUR_SPLASH_POS_ID"
    }

    companion object {
        private const val SKIP_TEXT = "点击跳过 %d"
    }
}

package io.github.lantevik.cardeck.audio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 透明中转页（Theme.CarPlaySender.SilentTranslucent）：只弹系统的投屏授权窗口，
 * 把结果交回 [request] 后立即关闭。
 */
class SilentProjectionActivity : Activity() {

    class Result(val resultCode: Int, val data: Intent)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the consent screen is already up.
        if (savedInstanceState != null) return
        try {
            val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            startActivityForResult(mpm.createScreenCaptureIntent(), REQUEST_CODE)
        } catch (_: Exception) {
            answer(null)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE) return
        answer(if (resultCode == RESULT_OK && data != null) Result(resultCode, data) else null)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closed without an answer: the waiting request returns null at once.
        if (isFinishing) answer(null)
    }

    private class Pending {
        val latch = CountDownLatch(1)
        @Volatile var result: Result? = null
    }

    companion object {
        private const val REQUEST_CODE = 1
        private const val TIMEOUT_SECONDS = 60L

        @Volatile private var pending: Pending? = null

        private fun answer(result: Result?) {
            val p = pending ?: return
            pending = null
            p.result = result
            p.latch.countDown()
        }

        /**
         * 在后台线程调用：拉起本页并阻塞到用户答复投屏授权。
         * 取消、拉起失败或超时返回 null。
         */
        fun request(context: Context): Result? {
            val p = Pending()
            pending = p
            return try {
                context.startActivity(
                    Intent(context, SilentProjectionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                p.latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                p.result
            } catch (_: Exception) {
                null
            } finally {
                if (pending === p) pending = null
            }
        }
    }
}

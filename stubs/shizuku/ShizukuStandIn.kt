/*
 * Stand-in for the Shizuku app (moe.shizuku.privileged.api), which can't run on this machine.
 * It plays the Shizuku server inside the Robolectric JVM: the package is put into the package
 * manager and the server binder is handed to rikka.shizuku.Shizuku as the app would. It answers
 * ping, version and uid, grants the permission when asked and tells the listeners, runs the app's
 * shell commands (newProcess runs `sh -c CMD` in [StandInShell], against this JVM's Android state;
 * a test may hand install a shell of its own that answers a command as a device would, or gives
 * null for exit code 127), and runs user services in-process: addUserService creates the named
 * class and hands its binder to the connection, and the shell lists it as `<package>:<suffix>`
 * running in this process. Installing it also gives the Settings provider the screen-off timeout
 * a device has from its first boot, which Robolectric leaves unset.
 * Tests and the start call ShizukuStandIn.install(context).
 */
package io.github.lantevik.cardeck.shizuku

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.provider.Settings
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants as C
import java.io.File

object ShizukuStandIn {
    /** adb-started Shizuku runs as the shell uid. */
    const val SHELL_UID = 2000

    /** [shell], when given, answers in place of [StandInShell]: a command's output, or null for exit code 127. */
    fun install(context: Context, shell: ((String) -> String?)? = null) {
        val app = context.applicationContext
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ShizukuGate.PACKAGE_NAME })
        // the Settings provider's defaults on a first boot, where Robolectric has none
        if (Settings.System.getString(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT) == null) {
            Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 60_000)
        }
        val standIn = if (shell == null) StandInShell(app) else null
        val run: (String) -> StandInShell.Ran = if (shell != null) {
            { cmd -> shell(cmd)?.let { StandInShell.Ran(0, it) } ?: StandInShell.Ran(127, "") }
        } else standIn!!::run
        Shizuku.onBinderReceived(Server(app, run) { standIn?.userServiceStarted(it) }, app.packageName)
    }

    private class Server(
        private val context: Context,
        private val shell: (String) -> StandInShell.Ran,
        private val started: (String) -> Unit,
    ) : IShizukuService.Stub() {
        @Volatile private var granted = false
        @Volatile private var application: IShizukuApplication? = null
        private val userServices = HashMap<String, IBinder>()

        override fun getVersion() = C.SERVER_VERSION
        override fun getUid() = SHELL_UID
        override fun checkSelfPermission() = granted
        override fun shouldShowRequestPermissionRationale() = false

        override fun attachApplication(app: IShizukuApplication, args: Bundle?) {
            application = app
            app.bindApplication(Bundle().apply {
                putInt(C.BIND_APPLICATION_SERVER_UID, SHELL_UID)
                putInt(C.BIND_APPLICATION_SERVER_VERSION, C.SERVER_VERSION)
                putInt(C.BIND_APPLICATION_SERVER_PATCH_VERSION, C.SERVER_PATCH_VERSION)
                putBoolean(C.BIND_APPLICATION_PERMISSION_GRANTED, granted)
            })
        }

        // The user always allows.
        override fun requestPermission(requestCode: Int) {
            granted = true
            application?.dispatchRequestPermissionResult(requestCode,
                Bundle().apply { putBoolean(C.REQUEST_PERMISSION_REPLY_ALLOWED, true) })
        }

        override fun newProcess(cmd: Array<String>?, env: Array<String>?, dir: String?): IRemoteProcess =
            FinishedProcess(shell(cmd?.lastOrNull().orEmpty()))

        /** One instance per class and version, kept like Shizuku keeps the service process. */
        @Synchronized
        override fun addUserService(conn: IShizukuServiceConnection, args: Bundle): Int {
            val component: ComponentName = args.getParcelable(C.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)!!
            val key = component.className + "@" + args.getInt(C.USER_SERVICE_ARG_VERSION_CODE)
            val binder = userServices.getOrPut(key) {
                val cls = Class.forName(component.className)
                started(component.packageName + ":" + args.getString(C.USER_SERVICE_ARG_PROCESS_NAME))
                (runCatching { cls.getConstructor(Context::class.java).newInstance(context) }
                    .getOrElse { cls.getConstructor().newInstance() }) as IBinder
            }
            conn.connected(binder)
            return 0
        }

        override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?) = 0
        override fun checkPermission(permission: String?) = no()
        override fun getSELinuxContext(): String = no()
        override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue
        override fun setSystemProperty(name: String?, value: String?) = no()
        override fun exit() = no()
        override fun attachUserService(binder: IBinder?, options: Bundle?) = no()
        override fun dispatchPackageChanged(intent: Intent?) = no()
        override fun isHidden(uid: Int) = false
        override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = no()
        override fun getFlagsForUid(uid: Int, mask: Int) = 0
        override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = no()

        private fun no(): Nothing = throw UnsupportedOperationException("not in the Shizuku stand-in")
    }

    /** A finished process with the output and exit code of [ran]. */
    private class FinishedProcess(private val ran: StandInShell.Ran) : IRemoteProcess.Stub() {
        private fun finishedStream(text: String): ParcelFileDescriptor {
            val file = File.createTempFile("shell", ".out").apply { writeText(text); deleteOnExit() }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getOutputStream(): ParcelFileDescriptor = throw UnsupportedOperationException()
        override fun getInputStream() = finishedStream(ran.out)
        override fun getErrorStream() = finishedStream(ran.err)
        override fun waitFor() = ran.exit
        override fun exitValue() = waitFor()
        override fun destroy() {}
        override fun alive() = false
        override fun waitForTimeout(timeout: Long, unit: String?) = true
    }
}

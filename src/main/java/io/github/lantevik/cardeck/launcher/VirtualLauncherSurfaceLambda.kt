package io.github.lantevik.cardeck.launcher

import android.content.Context
import android.view.Surface

import kotlin.jvm.internal.Ref

/**
 * Forwards to VirtualLauncher. The captured values come first, then the root, status, top, cluster
 * and dashboard surfaces, in that order.
 */
class VirtualLauncherSurfaceLambda(
    val showImeTarget: Boolean,
    val onClose: Function1<*, *>?,
    val global: VirtualLauncher.DisplayGeometry?,
    val zones: VirtualLauncher.DisplayGeometry?,
    val dashboard: VirtualLauncher.DisplayGeometry?,
    val context: Context?,
    val mapAspect: Int,
    val mapVisible: Array<Boolean>?,
    val top: Ref.ObjectRef<*>?,
    val cluster: Boolean,
    val counts: IntArray?
) : Function5<Surface?, Surface?, Surface?, Surface?, Surface?, Unit> {
    override fun invoke(root: Surface?, status: Surface?, topSurface: Surface?, clusterSurface: Surface?, dashboardSurface: Surface?) {
        VirtualLauncher.`$r8$lambda$yKa_P5k_7ilewx9t_YCFftJJ_fE`(showImeTarget, onClose, global, zones, dashboard, context, mapAspect, mapVisible, top, cluster, counts, root, status, topSurface, clusterSurface, dashboardSurface)
    }
}

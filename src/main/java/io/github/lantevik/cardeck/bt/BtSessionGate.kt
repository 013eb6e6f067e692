package io.github.lantevik.cardeck.bt

/**
 * 跨组件共享的蓝牙会话状态标志（均为 volatile，任意线程可读写）。
 */
object BtSessionGate {
    /** 入站连接是否正在进行 */
    @Volatile
    var inboundActive: Boolean = false

    /** 会话是否正在进行 */
    @Volatile
    var sessionActive: Boolean = false

    /** 最近一次对端的蓝牙地址 */
    @Volatile
    var lastPeerAddress: String? = null
}

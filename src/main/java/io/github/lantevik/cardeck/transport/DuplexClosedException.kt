package io.github.lantevik.cardeck.transport

import java.io.IOException

// 双工连接已关闭（读到 EOF 或写入已关闭的流）时抛出。
class DuplexClosedException(message: String) : IOException(message)

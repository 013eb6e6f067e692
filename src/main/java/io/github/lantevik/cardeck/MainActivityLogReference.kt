package io.github.lantevik.cardeck

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to MainActivity.log, usable wherever a (String) -> Unit is expected.
 */
internal class MainActivityLogReference(receiver: MainActivity) : FunctionReferenceImpl(1, receiver, MainActivity::class.java, "log", "log(Ljava/lang/String;)V", 0), (String) -> Unit {

    override fun invoke(p0: String) {
        (receiver as MainActivity).log(p0)
    }
}

// Stand-in for the fragment library's transition effect, which carries in its info the callback
// that the library hands in, and that callback, which the effect completes once its transition ends.
package fragment

class TransitionFragment(callback: Any?) {
    val info = Info(callback)

    class Info(val callback: Any?)
}

fun interface FragmentTransitionCallback {
    fun complete(effect: TransitionFragment)
}

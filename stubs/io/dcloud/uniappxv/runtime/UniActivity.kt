// Stand-in for the uni-app x runtime's activity key-event hooks.
package io.dcloud.uniappxv.runtime

import android.view.KeyEvent

/** What the host hands to a key callback; a callback that takes the key sets the return result. */
class UniActivityParams {
    var returnResult = false
        private set

    fun setReturnResult(result: Boolean) {
        returnResult = result
    }
}

abstract class UniActivityKeyEventCallback {
    open fun onPreKeyDown(params: UniActivityParams, keyCode: Int, event: KeyEvent?) {}
}

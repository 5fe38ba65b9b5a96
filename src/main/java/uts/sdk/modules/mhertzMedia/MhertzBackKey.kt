package uts.sdk.modules.mhertzMedia

import android.view.KeyEvent
import io.dcloud.uniappxv.runtime.UniActivityKeyEventCallback
import io.dcloud.uniappxv.runtime.UniActivityParams
import io.dcloud.uts.numberEquals

/**
 * 自己接管手机返回键：
 * - 注册了 handler 时拦下返回键：不要 Android 默认的退出动作，改为调用 JS 侧注册的 handler
 * - 没注册 handler → 不拦，走系统默认返回
 * - handler 抛了也照样拦下
 */
open class MhertzBackKey : UniActivityKeyEventCallback() {

	override fun onPreKeyDown(params: UniActivityParams, keyCode: Int, event: KeyEvent?) {
		if (!numberEquals(keyCode, KEYCODE_BACK)) {
			return
		}
		// 长按的重复事件别多次触发
		if (event != null && (!numberEquals(event.action, KEY_ACTION_DOWN) || event.repeatCount > 0)) {
			// A null event skips this filter and counts as a fresh press.
			return
		}
		// Read once into a local so the null check and the call see the same handler.
		val handler = backHandler
		if (handler == null) {
			// 没注册就不拦，走系统默认返回
			return
		}
		// 拦下：系统别再去 finish Activity
		params.setReturnResult(true)
		try {
			handler()
		} catch (e : Throwable) {
			// handler 抛了也别让误按退出去
		}
	}
}

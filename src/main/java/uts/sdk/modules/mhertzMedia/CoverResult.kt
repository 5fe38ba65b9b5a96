package uts.sdk.modules.mhertzMedia

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 封面提取 / 持久化结果。
 */
open class CoverResult (
    @JsonNotNull
    open var ok: Boolean = false,
    @JsonNotNull
    open var message: String,
    @JsonNotNull
    open var path: String
) : UTSObject()

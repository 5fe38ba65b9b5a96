/*
 * Registers one dispatcher with UTSBridge under the name "mhertz-audiofx". The callback takes a
 * numeric method id and a parameter list, checks the argument count and calls the matching
 * function. The value of the when expression becomes the bridge result. fxReleaseNow yields Unit.
 */
package uts.sdk.modules.mhertzAudiofx

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {

        fun registerUTSMethod() {
            // Ids 0 to 3 map to fxProbe, fxApply, fxReleaseNow and fxVolumePercent. A wrong
            // argument count throws a UTSError naming the function, and an unknown id throws one
            // with the id in base 10.
            UTSBridge.registerUTSMethod("mhertz-audiofx", {number, params ->
                when {
                    numberEquals(number, 0) -> {
                        if (params.size != 0) {
                            throw UTSError("fxProbe parameters length error, got ${params.size} parameters")
                        } else {
                            fxProbe()
                        }
                    }
                    numberEquals(number, 1) -> {
                        if (params.size != 1) {
                            throw UTSError("fxApply parameters length error, got ${params.size} parameters")
                        } else {
                            // The first parameter must be the spec JSON string; any other type
                            // makes the cast throw ClassCastException.
                            fxApply(
                                params[0] as String
                            )
                        }
                    }
                    numberEquals(number, 2) -> {
                        if (params.size != 0) {
                            throw UTSError("fxReleaseNow parameters length error, got ${params.size} parameters")
                        } else {
                            fxReleaseNow()
                        }
                    }
                    numberEquals(number, 3) -> {
                        if (params.size != 0) {
                            throw UTSError("fxVolumePercent parameters length error, got ${params.size} parameters")
                        } else {
                            // Returns -1 when the media volume cannot be read.
                            fxVolumePercent()
                        }
                    }
                    else -> throw UTSError("methodId ${number.toString(10)} not found in module mhertz-audiofx")
                }
            })
        }
    }
}

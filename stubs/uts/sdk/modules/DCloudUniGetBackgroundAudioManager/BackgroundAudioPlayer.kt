// Stand-in for the uni-app x runtime's background audio player, which getBackgroundAudioManager()
// hands out: one instance for the whole app. It plays nothing here.
package uts.sdk.modules.DCloudUniGetBackgroundAudioManager

interface BackgroundAudioManager

class BackgroundAudioPlayer private constructor() : BackgroundAudioManager {
    companion object {
        private val instance = BackgroundAudioPlayer()

        @JvmStatic
        fun getInstance(): BackgroundAudioPlayer = instance
    }
}

// Stand-in for the uni-app x runtime's own built-in modules that StaticUTSAutoRegister names:
// each one registers nothing here.
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

open class HostModule : UTSAutoRegisterEntry {
    override fun registerComponents() {}
    override fun registerMethods() {}
}

object IoDcloudUtsPromptAutoRegister : HostModule()
object IoDcloudUtsUniActionSheetAutoRegister : HostModule()
object IoDcloudUtsUniArrayBufferToBase64AutoRegister : HostModule()
object IoDcloudUtsUniBase64ToArrayBufferAutoRegister : HostModule()
object IoDcloudUtsUniClipboardAutoRegister : HostModule()
object IoDcloudUtsUniConvert2AbsFullPathAutoRegister : HostModule()
object IoDcloudUtsUniCrashAutoRegister : HostModule()
object IoDcloudUtsUniDialogPageAutoRegister : HostModule()
object IoDcloudUtsUniEventAutoRegister : HostModule()
object IoDcloudUtsUniExitAutoRegister : HostModule()
object IoDcloudUtsUniFormAutoRegister : HostModule()
object IoDcloudUtsUniGetAccessibilityInfoAutoRegister : HostModule()
object IoDcloudUtsUniGetAppAuthorizeSettingAutoRegister : HostModule()
object IoDcloudUtsUniGetAppBaseInfoAutoRegister : HostModule()
object IoDcloudUtsUniGetDeviceInfoAutoRegister : HostModule()
object IoDcloudUtsUniGetSystemInfoAutoRegister : HostModule()
object IoDcloudUtsUniGetSystemSettingAutoRegister : HostModule()
object IoDcloudUtsUniLoadingAutoRegister : HostModule()
object IoDcloudUtsUniModalAutoRegister : HostModule()
object IoDcloudUtsUniNetworkAutoRegister : HostModule()
object IoDcloudUtsUniOpenAppAuthorizeSettingAutoRegister : HostModule()
object IoDcloudUtsUniPrivacyAutoRegister : HostModule()
object IoDcloudUtsUniPullDownRefreshAutoRegister : HostModule()
object IoDcloudUtsUniRpx2pxAutoRegister : HostModule()
object IoDcloudUtsUniShowLoadingAutoRegister : HostModule()
object IoDcloudUtsUniStorageAutoRegister : HostModule()
object IoDcloudUtsUniThemeAutoRegister : HostModule()
object IoDcloudUtsUniUasmAutoRegister : HostModule()
object UtsSdkModulesUniGetBackgroundAudioManagerAutoRegister : HostModule()

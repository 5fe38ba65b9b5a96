/*
 * Registers the components and then the methods of 32 registrar singletons, all reached through
 * each class's static INSTANCE field, so no registrar objects are created here. The single entry
 * point runs two passes over the same list in the same order. The first pass calls
 * registerComponents on every registrar, and the second calls registerMethods on every registrar.
 * Because of this split, no registrar's registerMethods runs until every registrar's
 * registerComponents has returned. The class keeps no state, so correct startup depends only on
 * the caller invoking registerAll.
 */
package io.dcloud.uts.generated;

import io.dcloud.uts.generated.module.IoDcloudUtsPromptAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniActionSheetAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniArrayBufferToBase64AutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniBase64ToArrayBufferAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniClipboardAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniConvert2AbsFullPathAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniCrashAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniDialogPageAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniEventAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniExitAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniFormAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetAccessibilityInfoAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetAppAuthorizeSettingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetAppBaseInfoAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetDeviceInfoAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetSystemInfoAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetSystemSettingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniLoadingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniModalAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniNetworkAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniOpenAppAuthorizeSettingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniPrivacyAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniPullDownRefreshAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniRpx2pxAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniShowLoadingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniStorageAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniThemeAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniUasmAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesMhertzAudiofxAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesMhertzDavAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesMhertzMediaAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesUniGetBackgroundAudioManagerAutoRegister;

/**
 * Holds only static code. The private constructor keeps it from being created or used as an
 * instance, so registerAll is the only thing it offers callers.
 */
public final class StaticUTSAutoRegister {
    /**
     * Nothing calls this constructor, so the class is never instantiated and carries no instance
     * state.
     */
    private StaticUTSAutoRegister() {}

    /**
     * Runs every registration call in sequence on the calling thread, with no try or catch around
     * any of them. If one call throws, the calls after it are skipped and the exception reaches
     * the caller. For example, a failure in the clipboard component registration would leave every
     * later component and every method unregistered. There is no guard against running it twice,
     * so a second call repeats all 64 registrations.
     */
    public static void registerAll() {
        // This is the start of the component pass. It covers the same 32 registrars as the method
        // pass below, listed in class-name order. A new registrar has to be added to both passes,
        // or it will get only one of its two registrations.
        IoDcloudUtsPromptAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniActionSheetAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniArrayBufferToBase64AutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniBase64ToArrayBufferAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniClipboardAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniConvert2AbsFullPathAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniCrashAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniDialogPageAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniEventAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniExitAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniFormAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniGetAccessibilityInfoAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniGetAppAuthorizeSettingAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniGetAppBaseInfoAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniGetDeviceInfoAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniGetSystemInfoAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniGetSystemSettingAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniLoadingAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniModalAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniNetworkAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniOpenAppAuthorizeSettingAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniPrivacyAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniPullDownRefreshAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniRpx2pxAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniShowLoadingAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniStorageAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniThemeAutoRegister.INSTANCE.registerComponents();
        IoDcloudUtsUniUasmAutoRegister.INSTANCE.registerComponents();
        // The four registrars from the uts.sdk.modules packages come after all the io.dcloud.uts
        // ones. In both passes they therefore register last, after every io.dcloud.uts registrar.
        UtsSdkModulesMhertzAudiofxAutoRegister.INSTANCE.registerComponents();
        UtsSdkModulesMhertzDavAutoRegister.INSTANCE.registerComponents();
        UtsSdkModulesMhertzMediaAutoRegister.INSTANCE.registerComponents();
        UtsSdkModulesUniGetBackgroundAudioManagerAutoRegister.INSTANCE.registerComponents();
        // This is the start of the method pass. It only begins once the component pass above has
        // finished for all 32 registrars.
        IoDcloudUtsPromptAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniActionSheetAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniArrayBufferToBase64AutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniBase64ToArrayBufferAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniClipboardAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniConvert2AbsFullPathAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniCrashAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniDialogPageAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniEventAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniExitAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniFormAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniGetAccessibilityInfoAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniGetAppAuthorizeSettingAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniGetAppBaseInfoAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniGetDeviceInfoAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniGetSystemInfoAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniGetSystemSettingAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniLoadingAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniModalAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniNetworkAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniOpenAppAuthorizeSettingAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniPrivacyAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniPullDownRefreshAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniRpx2pxAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniShowLoadingAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniStorageAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniThemeAutoRegister.INSTANCE.registerMethods();
        IoDcloudUtsUniUasmAutoRegister.INSTANCE.registerMethods();
        UtsSdkModulesMhertzAudiofxAutoRegister.INSTANCE.registerMethods();
        UtsSdkModulesMhertzDavAutoRegister.INSTANCE.registerMethods();
        UtsSdkModulesMhertzMediaAutoRegister.INSTANCE.registerMethods();
        // This is the last registration call. When it returns without throwing, every registrar
        // listed here has completed both of its registrations.
        UtsSdkModulesUniGetBackgroundAudioManagerAutoRegister.INSTANCE.registerMethods();
    }
}

/*
 * Registers the mhertz-media module's bridge methods through its UniUTSMethodRegister. It adds no
 * components, so registerComponents is left empty.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry
import uts.sdk.modules.mhertzMedia.UniUTSMethodRegister

object UtsSdkModulesMhertzMediaAutoRegister : UTSAutoRegisterEntry {

    override fun registerMethods() {
        UniUTSMethodRegister.registerUTSMethod()
    }
    override fun registerComponents() {
    }
}

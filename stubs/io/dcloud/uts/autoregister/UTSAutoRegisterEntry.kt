// Stand-in for the uni-app x runtime: what each module's auto-register entry implements.
package io.dcloud.uts.autoregister

interface UTSAutoRegisterEntry {
    fun registerComponents()
    fun registerMethods()
}

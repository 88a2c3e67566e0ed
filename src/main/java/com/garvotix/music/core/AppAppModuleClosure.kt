/*
 * Builds the app's Koin module. Koin runs this object as the module's setup function, and it
 * registers twenty-seven factory definitions followed by thirteen single definitions. Each
 * definition object gets the closure (and through it `app`), the module, or both, and uses them
 * when Koin asks it for an instance. Under Koin's rules a factory makes a new instance on every
 * request, while a single makes one instance and returns it from then on.
 */
package com.garvotix.music.core

import org.koin.dsl.context.ModuleDefinition

/** The app's dependency module: every definition of AppAppModuleClosure1x1..1x40. */
internal class AppAppModuleClosure(val app: App) : (ModuleDefinition) -> Unit {

    /**
     * Because the class implements the `(ModuleDefinition) -> Unit` function type, an instance can
     * be passed wherever Koin expects a module lambda, and this method is that lambda's body.
     */
    override fun invoke(module: ModuleDefinition) {
        // Inside `with`, `factory` and `single` are called on this module, and plain `this` now
        // means the module, so the closure itself has to be written as `this@AppAppModuleClosure`.
        with(module) {
            // Definitions that need the application get the closure, whose `app` they can read;
            // the module is passed as well, so they can look up other definitions when an instance
            // is built.
            factory(definition = AppAppModuleClosure1x1(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x2(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x3(module))
            factory(definition = AppAppModuleClosure1x4(module))
            factory(definition = AppAppModuleClosure1x5(module))
            factory(definition = AppAppModuleClosure1x6(module))
            factory(definition = AppAppModuleClosure1x7(module))
            factory(definition = AppAppModuleClosure1x8(module))
            factory(definition = AppAppModuleClosure1x9(module))
            factory(definition = AppAppModuleClosure1x10(module))
            factory(definition = AppAppModuleClosure1x11(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x12(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x13(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x14(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x15(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x16(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x17(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x18(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x19(this@AppAppModuleClosure, module))
            // This one gets only the closure, with no module.
            factory(definition = AppAppModuleClosure1x20(this@AppAppModuleClosure))
            factory(definition = AppAppModuleClosure1x21(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x22(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x23(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x24(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x25(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x26(this@AppAppModuleClosure, module))
            factory(definition = AppAppModuleClosure1x27(this@AppAppModuleClosure))
            // Every definition from here down is a single, so its instance is created once and
            // then shared by every caller.
            single(definition = AppAppModuleClosure1x28(module))
            single(definition = AppAppModuleClosure1x29(module))
            single(definition = AppAppModuleClosure1x30(module))
            single(definition = AppAppModuleClosure1x31(module))
            single(definition = AppAppModuleClosure1x32(module))
            single(definition = AppAppModuleClosure1x33(module))
            // Passed as it is rather than constructed, so the same definition value serves every
            // time the module is built.
            single(definition = AppAppModuleClosure1x34)
            single(definition = AppAppModuleClosure1x35(module))
            single(definition = AppAppModuleClosure1x36(module))
            single(definition = AppAppModuleClosure1x37(module))
            single(definition = AppAppModuleClosure1x38(module))
            single(definition = AppAppModuleClosure1x39(module))
            single(definition = AppAppModuleClosure1x40(module))
        }
    }
}

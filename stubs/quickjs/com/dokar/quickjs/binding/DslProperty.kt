// Stand-in for quickjs-kt's binding DSL (com.dokar.quickjs.binding): the one member the app's files
// call does not exist in the served library, so only that member is here, under the name the app calls.
package com.dokar.quickjs.binding

class DslProperty {
    companion object {
        /** Reads a property defined with the DSL through its [getter]; a property without one reads as null. */
        fun `$r8$lambda$R0ODceRVGnBg1EDwTOQYKHwjsaA`(getter: (() -> Any?)?): Any? = getter?.invoke()
    }
}

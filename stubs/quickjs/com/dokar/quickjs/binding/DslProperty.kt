// Stand-in for quickjs-kt's binding DSL (com.dokar.quickjs.binding): the one member the app's files
// call does not exist in the served library, so only that member is here.
package com.dokar.quickjs.binding

class DslProperty {
    companion object {
        /** Reads a property defined with the DSL through its [getter]; a property without one reads as null. */
        fun read(getter: (() -> Any?)?): Any? = getter?.invoke()
    }
}

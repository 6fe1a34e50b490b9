// Stand-in for the Dortarix HyperSDK core, which cannot be had here (see README).
package `in`.dortarix.hyper.bridge

/** A bridge class a tenant may name in its bridge list; the stand-in starts none. */
open class HyperBridge

// Stand-in for the Dortarix HyperSDK core, which cannot be had here (see README).
package `in`.dortarix.hypersdk.data

/** Handed along with every event; the wrapper calls none of its members. */
class DortarixResponseHandler

// Stand-in for the Dortarix HyperSDK core, which cannot be had here (see README).
package `in`.dortarix.hypersdk.ui

/** Kept by HyperServices; the stand-in launches nothing and asks for nothing, so never calls it. */
interface RequestPermissionDelegate

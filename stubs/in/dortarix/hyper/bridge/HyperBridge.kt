// Stand-in for the core payments SDK's bridge type, which is not rebuilt here.
package `in`.dortarix.hyper.bridge

interface HyperBridge

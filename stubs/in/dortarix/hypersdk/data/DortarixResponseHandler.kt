// Stand-in for the core payments SDK's DortarixResponseHandler, which is not rebuilt here.
package `in`.dortarix.hypersdk.data

interface DortarixResponseHandler

// Stand-in for WebRTC's RendererCommon as the LiveKit Android SDK ships it (stubs/livekit).
package livekit.org.webrtc

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT }
}

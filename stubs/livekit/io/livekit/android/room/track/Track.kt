// Stand-in for the LiveKit Android SDK's tracks and track options (stubs/livekit): no media crosses them.
package io.livekit.android.room.track

import io.livekit.android.renderer.SurfaceViewRenderer

open class Track

class AudioTrack : Track()

class VideoTrack : Track() {
    val renderers = mutableSetOf<SurfaceViewRenderer>()
    /**
     * Only stores the renderer; unlike the SDK, no video frames ever reach it.
     */
    fun addRenderer(renderer: SurfaceViewRenderer) { renderers.add(renderer) }
    fun removeRenderer(renderer: SurfaceViewRenderer) { renderers.remove(renderer) }
}

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean,
    val echoCancellation: Boolean,
    val autoGainControl: Boolean,
    val highPassFilter: Boolean,
    val typingNoiseDetection: Boolean,
)

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class LocalVideoTrackOptions(val isScreencast: Boolean, val captureParams: VideoCaptureParameter)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

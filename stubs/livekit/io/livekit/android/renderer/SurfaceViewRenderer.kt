// Stand-in for the LiveKit Android SDK's video renderer (stubs/livekit): a SurfaceView that draws nothing.
package io.livekit.android.renderer

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import livekit.org.webrtc.RendererCommon

class SurfaceViewRenderer(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs) {
    fun init() {}
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun release() {}
}

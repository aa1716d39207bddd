package com.music.tunesly.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import com.music.tunesly.data.canvas.CanvasArtwork

/**
 * Listener of the canvas (looping video) artwork player, registered by
 * MainActivityKtExternalSyntheticLambda367 variant 2. It copies the player's state into the
 * Compose states of the canvas layer, in constructor order:
 * [aspectRatio] video width / height (0 until known); [firstFrame] Boolean, a frame is on screen;
 * [buffering] Boolean; [playing] Boolean; [error] String?, the last playback error;
 * [shownVideoId] String?, the videoId whose canvas is on screen; [failedCanvas] CanvasArtwork?,
 * set to [artwork] when it cannot play, so the still artwork shows instead.
 */
@Suppress("UNCHECKED_CAST")
class CanvasArtworkPlayerListener(
    private val aspectRatio: MutableFloatState,
    firstFrame: MutableState<*>,
    buffering: MutableState<*>,
    playing: MutableState<*>,
    error: MutableState<*>,
    shownVideoId: MutableState<*>,
    private val artwork: CanvasArtwork,
    failedCanvas: MutableState<*>,
) : Player.Listener {
    private val firstFrame = firstFrame as MutableState<Boolean>
    private val buffering = buffering as MutableState<Boolean>
    private val playing = playing as MutableState<Boolean>
    private val error = error as MutableState<String?>
    private val shownVideoId = shownVideoId as MutableState<String?>
    private val failedCanvas = failedCanvas as MutableState<CanvasArtwork?>

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.width > 0 && videoSize.height > 0) {
            aspectRatio.floatValue = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        }
    }

    override fun onRenderedFirstFrame() {
        firstFrame.value = true
        shownVideoId.value = artwork.videoId
        error.value = null
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        buffering.value = playbackState == Player.STATE_BUFFERING
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onPlayerError(e: PlaybackException) {
        error.value = e.message ?: e.errorCodeName
        firstFrame.value = false
        failedCanvas.value = artwork
    }
}

/*
 * Robolectric tests for how the media notification listener finds sessions and publishes the
 * current track through MediaSessionsState, how that state decides when to notify, and how it runs
 * the position forward. Sessions are faked by registering shadow controllers with the session
 * manager before the service connects. MediaSessionsState is process-wide, so each test resets its
 * listener, published value, resync hook and access flag afterwards.
 */
package io.github.lantevik.cardeck.media

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaListenerServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private var changes = 0
    /**
     * Counts notifications; the tests assert exact counts to show which publishes notify.
     */
    private val listener: () -> Unit = { changes++ }

    /**
     * Clears global state so a session or listener from one test cannot change the counts in the
     * next.
     */
    @After fun reset() {
        MediaSessionsState.removeListener(listener)
        MediaSessionsState.publish(null)
        MediaSessionsState.resyncHook = null
        MediaSessionsState.accessGranted = false
    }

    /**
     * Builds a controller for a new session and registers it with the shadow session manager, so
     * the service finds it; the artist comes from the album-artist key, with a fixed duration of
     * 180 s and a playback state at 42 s and speed 1 when given.
     */
    private fun controller(pkg: String, title: String?, state: Int?): MediaController {
        val c = MediaController(app, MediaSession(app, pkg).sessionToken)
        shadowOf(c).setPackageName(pkg)
        title?.let {
            shadowOf(c).setMetadata(MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, it)
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, "Band")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 180_000L).build())
        }
        state?.let { shadowOf(c).setPlaybackState(PlaybackState.Builder().setState(it, 42_000L, 1f).build()) }
        val sessions = app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        shadowOf(sessions).addController(c)
        return c
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The listener connects, picks the playing session over a paused one and follows its callbacks. */
    @Test
    fun publishesThePlayingSessionAndFollowsItsChanges() {
        MediaSessionsState.addListener(listener)
        controller("com.paused", "Old song", PlaybackState.STATE_PAUSED)
        val playing = controller("com.player", "Song", PlaybackState.STATE_PLAYING)
        val service = Robolectric.buildService(MediaListenerService::class.java).create().get()
        // Connection is driven by hand; the idle lets the service read the registered sessions and
        // publish.
        service.onListenerConnected()
        idle()
        assertTrue(MediaSessionsState.accessGranted)
        val np = MediaSessionsState.nowPlaying!!
        assertEquals(listOf("Song", "Band", "com.player"), listOf(np.title, np.artist, np.pkg))
        assertTrue(np.playing)
        assertEquals(180_000L, np.durationMs)
        assertEquals(42_000L, np.positionMs)
        // Connecting published once, so the listener fired once.
        assertEquals(1, changes)

        // the player pauses: its callback republishes, and with nothing playing any session with a track shows
        val paused = PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 50_000L, 0f).build()
        shadowOf(playing).setPlaybackState(paused)
        // Setting the shadow state alone fires nothing; the explicit callback is what makes the
        // service republish.
        shadowOf(playing).executeOnPlaybackStateChanged(paused)
        idle()
        assertEquals("Old song" to false, MediaSessionsState.nowPlaying!!.let { it.title to it.playing })
        assertEquals(2, changes)
        // the car card's play key asks for a resync, which reads the sessions again
        shadowOf(playing).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Next").build())
        shadowOf(playing).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0L, 1f).build())
        // The new metadata and state were set without firing callbacks, so only the resync can
        // pick them up.
        MediaSessionsState.requestResync()
        idle()
        assertEquals("Next" to true, MediaSessionsState.nowPlaying!!.let { it.title to it.playing })

        service.onListenerDisconnected()
        // Disconnecting clears the track and the access flag at once, without idling.
        assertNull(MediaSessionsState.nowPlaying)
        assertFalse(MediaSessionsState.accessGranted)
    }

    @Test
    fun onlyTrackPlayStateArtAndDurationChangesNotify() {
        MediaSessionsState.addListener(listener)
        val base = MediaSessionsState.NowPlaying("Song", "Band", playing = true, positionMs = 1_000L)
        MediaSessionsState.publish(base)
        // A position or anchor change alone does not notify, as the position is extrapolated
        // anyway.
        MediaSessionsState.publish(base.copy(positionMs = 9_000L, anchoredAtMs = 5L))
        assertEquals(1, changes)
        // a duration that arrives after the title still reaches the car's now-playing relay
        MediaSessionsState.publish(base.copy(durationMs = 200_000L))
        assertEquals(2, changes)
        MediaSessionsState.publish(null)
        // Clearing the track counts as a change.
        assertEquals(3, changes)
    }

    @Test
    fun displayPositionRunsWithPlaybackAndStaysInsideTheTrack() {
        val np = MediaSessionsState.NowPlaying("Song", null, playing = true, positionMs = 10_000L,
            playbackSpeed = 1.5f, durationMs = 20_000L, anchoredAtMs = 5_000L)
        // 2 000 ms after the anchor at speed 1.5 adds 3 000 ms, so 10 000 becomes 13 000.
        assertEquals(13_000L, np.displayPositionAt(7_000L))
        // 55 000 ms after the anchor would give 92 500, which is held at the 20 000 ms duration.
        assertEquals(20_000L, np.displayPositionAt(60_000L))
        // When paused, the stored position is returned unchanged however much time has passed.
        assertEquals(10_000L, np.copy(playing = false).displayPositionAt(60_000L))
        // A zero duration bounds the result, so it reads 0 here.
        assertEquals(0L, np.copy(durationMs = 0L).displayPositionAt(7_000L))
    }
}

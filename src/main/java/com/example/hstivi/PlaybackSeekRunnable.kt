/*
 * Seeks the fragment 30000 ms forward or back, shows matching feedback, then reposts itself every
 * 500 ms on the activity's seekHandler. It repeats until it is removed from that handler.
 */
package com.example.hstivi

class PlaybackSeekRunnable(
        private val isForward: Boolean,
        private val fragment: PlaybackVideoFragment?,
        private val activity: PlaybackActivity
) : Runnable {
    override fun run() {
        if (isForward) {
            // With a null fragment no seek happens, but the feedback is still shown.
            fragment?.seekRelative(30000)
            activity.showGestureFeedback(R.drawable.ic_fast_forward, "Tua nhanh >>")
        } else {
            fragment?.seekRelative(-30000)
            activity.showGestureFeedback(R.drawable.ic_fast_rewind, "<< Tua lùi")
        }
        activity.seekHandler.postDelayed(this, 500)
    }
}

import Velrador.GameState;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one looping MIDI track; errors are logged and reported through GameSettings.musicInterrupted instead of
 * being thrown.
 */
public class MusicPlayer implements PlayerListener {

    private Player player;
    private Player secondaryPlayer;
    private VolumeControl volumeControl;
    private boolean deviceUnavailable = false;

    public void playMusic(String file) {
        try {
            // A player left from an earlier call is released before it is replaced.
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(getClass().getResourceAsStream(file), "audio/midi");


            player.addPlayerListener(this);
            // A loop count of -1 repeats the track without end until it is stopped.
            player.setLoopCount(-1);
            player.start();
            // The volume control is looked up only after start; if any step throws, the player is
            // released and musicInterrupted is set so the game loop retries playMusic later.
            volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            volumeControl.setLevel(40);
            GameSettings.musicInterrupted = false;

        } catch (Exception ex) {
            GameState.log("Sound:playMusic : " + ex);
            GameSettings.musicInterrupted = true;

            if (player != null) {
                player.deallocate();
                player.close();
            }
            player = null;

        }
    }

    public boolean isPlaying() {
        try {
            if (player == null ) {
                return false;
            }
            if (player.getState() == Player.STARTED) {
                return true;
            }
        } catch (Exception ex) {
        }

        return false;
    }

    public void stopMusic() {
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }

            if (secondaryPlayer.getState() == Player.STARTED) {
                secondaryPlayer.stop();
                secondaryPlayer.deallocate();
                secondaryPlayer.close();
                secondaryPlayer = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Pausing only mutes through the volume control and keeps the player running, so resuming
     * continues from the current position.
     */
    public void pauseMusic() {
        try {
            if (player != null) {

                try {
                    if (volumeControl != null) {
                        volumeControl.setMute(true);
                    }

                } catch (Exception ex) {
                }
            }

        } catch (Exception ex) {
            GameState.log("Sound:pause : " + ex);
        }
    }

    public void resumeMusic() {
        try {
            // Unmuting is skipped while sound is disabled, so the track stays silent.
            if (GameSettings.soundEnabled) {
                if (player != null) {
                    try {
                        if (volumeControl != null) {
                            volumeControl.setMute(false);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
            GameState.log("Sound:resume : " + ex);
            GameSettings.musicInterrupted = true;

            if (player != null) {
                player.deallocate();
                player.close();
            }
            player = null;

        }

    }

    /**
     * When the audio device comes back after being taken away, musicInterrupted is set so the game loop
     * restarts the music, unless the pause screen is showing.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.compareTo(DEVICE_UNAVAILABLE) == 0) {
            if (player != null) {
                deviceUnavailable = true;
            }
        }
        if (event.compareTo(DEVICE_AVAILABLE) == 0) {
            if (deviceUnavailable) {
                deviceUnavailable = false;
                if (!GameSettings.stateManager.paused) {
                    GameSettings.musicInterrupted = true;
                }
            }
        }
    }
}

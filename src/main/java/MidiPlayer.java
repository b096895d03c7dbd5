/*
 * Wraps one MMAPI player for a MIDI resource. load replaces any current player with a new one for
 * the named file, play starts it once or in an endless loop and then sets its volume, and stop
 * closes and drops it. Because stop drops the player, load must run again before the next play.
 */
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
    public Player      player;
    public InputStream stream;
    
    //加载声音资源
    public final void load(String filename) {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
            // Failures here are only printed and can leave player null, so a later play then fails
            // inside its own catch.
            stream = GameCanvas.loadResource(this.getClass(), filename);
            player = Manager.createPlayer(stream, "audio/midi");
            stream.reset();
        } catch (Exception except) {
            System.out.println("midi init fail");
        }
    }
    
    //设置音量
    private void setVolume(int volume) {
        if (player == null) {
            return;
        }
        
        // Volume goes through the first VolumeControl found, and a player without one keeps its
        // level.
        Control[] controls = ((Controllable) player).getControls();
        for (int i = 0; i < controls.length; ++i) {
            if (controls[i] instanceof VolumeControl) {
                ((VolumeControl) controls[i]).setLevel(volume);
                break;
            }
        }
    }
    
    //音乐播放
    public final void play(boolean loopPlay, int volume) {
        try {
            //设置播放轮数
            player.setLoopCount(loopPlay ? -1 : 1);
            if (loopPlay) {
                player.prefetch();
            }
            player.start();
            //设置音量
            setVolume(volume);
        } catch (Exception except) {
            //播放错误
            System.out.println("midi play fail");
            except.printStackTrace();
        }
    }
    
    //音乐停止
    public final void stop() {
        try {
            if (player == null) {
                return;
            }
            player.stop();
            player.close();
            player = null;
        } catch (Exception e) {
        }
    }
    
    public final void playerUpdate(Player player, String event, Object eventData) {
    }
}

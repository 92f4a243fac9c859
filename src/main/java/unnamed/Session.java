/*
 * Plays fileName through a single Player. play closes any current player first, then loads the
 * file and starts it with loopCount; any failure leaves player null, so stop does nothing.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 音乐播放(MIDI)
 *
 * 设备没有声音或文件缺失时保持静音, 游戏照常进行。
 */
public final class Session {
	/** 音乐文件名, 如 "6.mid" */
	public String fileName = null;

	/** 循环次数, -1为无限 */
	private int loopCount = 1;

	/** 当前播放器 */
	private Player player = null;

	/** 设置循环次数 */
	public void setLoopCount(int count) {
		loopCount = count;
	}

	/** 播放 fileName */
	public void play() {
		stop();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/" + fileName), "audio/midi");
			player.realize();
			// Set before start, so a count set later applies only to the next play.
			player.setLoopCount(loopCount);
			player.start();
		} catch (Throwable e) {
			player = null;
		}
	}

	/** 停止 */
	public void stop() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
			player = null;
		}
	}
}

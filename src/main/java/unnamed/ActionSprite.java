/*
 * Triggers a zone change from mission state and draws a sprite that follows the camera. The script
 * array holds triples of mission index, expected value and zone. checkTrigger stores the first
 * matching triple's zone in FieldDirector.pendingZone. updatePosition sets the screen position and
 * visible flag. render picks the animation state from the first triple before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 动作触发精灵
 *
 * 检查任务状态并触发条件切换
 */
public final class ActionSprite extends Animation {

	/** 状态计数器 */
	public byte alertLevel = 0;

	/** 条件脚本数组(每3个一组: 任务下标, 目标值, 区域) */
	public int[] script = null;

	/** 方向 */
	public int direction = 0;

	/**
	 * 创建动作精灵
	 * @param path 资源路径前缀
	 * @param actionId 动作ID
	 */
	public ActionSprite(String path, int actionId) {
		super(path, actionId);
	}

	/** 检查触发脚本，满足条件返回actionId */
	public final int checkTrigger() {
		// Triples are checked in order and the first match wins; returns -1 when no triple
		// matches.
		for (int i = 0; i < script.length; i += 3) {
			if (GameScreen.missionData[script[i]] == script[i + 1]) {
				FieldDirector.pendingZone = script[i + 2];
				System.out.println(FieldDirector.pendingZone);
				return actionId;
			}
		}
		return -1;
	}

	/** 设置位置 */
	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** 视口裁剪，在可见区域内返回true */
	public final boolean updatePosition() {
		if (active) {
			// Map coordinates become screen coordinates by adding the camera's pixel offset and
			// subtracting its tile origin.
			screenX = x + Camera.offsetX - Camera.tileCol * Camera.TILE;
			screenY = y + Camera.offsetY - Camera.tileRow * Camera.TILE;
			// A 32-pixel margin on every side keeps sprites that are partly on screen visible.
			if (screenX > -32 && screenX < GameConfig.screenWidth + 32 && screenY > -32 && screenY < GameConfig.screenHeight + 32) {
				visible = true;
				return true;
			}
		}
		visible = false;
		return false;
	}

	/** 移动 */
	public final void move(int direction, int speed) {
		switch (direction) {
			case 0:
				y -= speed;
				break;
			case 1:
				y += speed;
				break;
			case 2:
				x -= speed;
				break;
			case 3:
				x += speed;
				break;
			default:
				break;
		}
	}

	/** 渲染 */
	public final void render(Graphics graphics) {
		// Only checks state when it differs, so setState is not called again every frame.
		if (stage == 10) {
			if (GameScreen.missionData[script[0]] == 0) {
				if (state != 0) {
					setState(0);
				}
			} else if (state != 2) {
				setState(2);
			}
		}
		super.render(graphics);
	}
}

/*
 * Plays the animation until it reports finished, rewinds it to frame 2, and checks that two more
 * frames reach frame 4 and that it then finishes again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimationTest {
	/** 一帧画布: 动画每帧最多推进一次 */
	private static boolean tick(Animation a) {
		GameCanvas.tick++;
		return a.isFinished();
	}

	@Test
	public void skillTenRepeatPlaysFromFrameTwoAgain() throws Exception {
		Host.start();
		// 五雷轰顶 (BattleScene 阶段10): 动作0播完后 setFrame(2) 重放, 第4帧再次命中
		Animation a = new Animation("/animationFile/skill", 0);
		a.setAction(0);
		int ticks = 0;
		// Both loops are capped by the tick count, so an animation that never finishes fails the
		// test instead of hanging.
		while (!tick(a) && ticks++ < 100) {
		}
		a.setFrame(2);
		assertFalse(tick(a));
		assertFalse(tick(a));
		assertEquals(4, a.frame);
		while (!tick(a) && ticks++ < 200) {
		}
		assertTrue(a.isFinished());
	}
}

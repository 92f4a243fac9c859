/*
 * Holds one skill's progress. load reads four ints and then a boolean in the same order that save
 * writes them, so any change to one must be made in the other.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 场景技能(技能0为吸怪)
 */
public final class SkillSlot {
	/** 技能编号 */
	public int id = 0;
	/** 等级 */
	public int level = 0;
	/** 经验 */
	public int exp = 0;
	/** 计时 */
	public int timer = 0;
	/** 已开启 */
	public boolean triggered = false;

	/** 空技能, 由读档填写 */
	public SkillSlot() {
	}

	/**
	 * Fields are copied as given; no range checks are made.
	 */
	public SkillSlot(int id, int level, int exp, int timer, boolean triggered) {
		this.id = id;
		this.level = level;
		this.exp = exp;
		this.timer = timer;
		this.triggered = triggered;
	}

	/** 读档 */
	public void load(DataInputStream in) throws IOException {
		id = in.readInt();
		level = in.readInt();
		exp = in.readInt();
		timer = in.readInt();
		triggered = in.readBoolean();
	}

	/** 存档 */
	public void save(DataOutputStream out) throws IOException {
		out.writeInt(id);
		out.writeInt(level);
		out.writeInt(exp);
		out.writeInt(timer);
		out.writeBoolean(triggered);
	}
}

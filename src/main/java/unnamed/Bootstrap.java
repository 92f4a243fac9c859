/*
 * Keeps save data in one RMS record store. init fills in default slot labels and then overwrites
 * them from the store if it has any records. writeRecord saves one data record and rewrites all
 * nine labels from GameConfig.messageTable each time, so the labels stay in step with whatever
 * slot was just written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 存档记录
 *
 * 记录1保存三个存档位的标签, 记录2至4是三个存档位, 记录5是解锁表。
 */
public final class Bootstrap {
	/** 记录仓库名 */
	public static final String STORE = "unnamedSave";

	/** 读取三个存档位的标签, 空位为"无记录" */
	public static void init() {
		for (int i = 0; i < 3; i++) {
			GameConfig.messageTable[i][0] = "无记录";
			GameConfig.messageTable[i][1] = "";
			GameConfig.messageTable[i][2] = "";
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			// A new, empty store keeps the default labels.
			if (rs.getNumRecords() > 0) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 3; j++) {
						GameConfig.messageTable[i][j] = dis.readUTF();
					}
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 写入记录 index + 2, 并保存存档位标签
	 * @param index 0至2为存档位, 3为解锁表
	 * @param data 记录内容
	 */
	public static void writeRecord(int index, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			// RMS assigns record ids in order starting at 1, so empty placeholder records are
			// added until the target id exists. For example, saving slot 2 (id 4) into an empty
			// store creates ids 1 to 4 first.
			while (rs.getNextRecordID() <= index + 2) {
				rs.addRecord(new byte[0], 0, 0);
			}
			rs.setRecord(index + 2, data, 0, data.length);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					dos.writeUTF(GameConfig.messageTable[i][j]);
				}
			}
			byte[] labels = baos.toByteArray();
			rs.setRecord(1, labels, 0, labels.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

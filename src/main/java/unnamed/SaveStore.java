package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * 读取存档记录
 */
public final class SaveStore {
	/**
	 * 读取记录
	 * @param id 记录号(2至4为存档位, 5为解锁表)
	 * @return 记录内容, 没有时返回null
	 */
	public static byte[] load(int id) {
		try {
			// false means the store is not created; a missing store or record, or any other error,
			// returns null.
			RecordStore rs = RecordStore.openRecordStore(Bootstrap.STORE, false);
			try {
				return rs.getRecord(id);
			} finally {
				// Closed in finally, even when getRecord throws.
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}
}

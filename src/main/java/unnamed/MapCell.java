package unnamed;

/**
 * 紫府的一个节点
 */
public final class MapCell {
	/** 已开启 */
	public boolean unlocked = false;
}

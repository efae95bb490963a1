package ani;

/**
 * A sprite that only holds others: they are placed from it, take its alpha, and are cut to the
 * clip rectangle of its step.
 */
public class GroupSprite extends Sprite {
	public GroupSprite(String id, String groupID) {
		super(0, id, 0, 0);
		this.groupID = groupID;
	}

	@Override
	protected boolean isGroup() {
		return true;
	}
}

package unnamed;

/**
 * An editor item that is told when its value has been put into a save.
 */
public interface SaveableSprite {
	void onSaved();
}

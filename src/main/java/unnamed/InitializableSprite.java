package unnamed;

/**
 * An editor item that is initialised once it is on the stage.
 */
public interface InitializableSprite {
	void init();
}

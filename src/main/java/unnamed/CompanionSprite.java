package unnamed;

import ani.Sprite;
import ani.Stage;

/**
 * An editor item that brings a second sprite along when it is put on the stage.
 */
public interface CompanionSprite {
	Sprite createCompanion(Stage stage);
}

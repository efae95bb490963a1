/*
 * Hover effect for one present and its name tag. On enter the present is shifted by a twentieth of
 * its height and scaled by 1.1, and the tag moves to half its rest x at full alpha. On exit both
 * return to their rest values.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PresentHoverListener extends MouseAdapter
{
	private final ImageButtonSprite presentSprite;
	private final int baseOffset;
	private final ImageSprite tagSprite;
	private final int tagStartX;
	private final int tagY;
	private final boolean lastPresents;
	private final SolvaViaModule module;

	public PresentHoverListener(SolvaViaModule module, ImageButtonSprite sprite, int offset, ImageSprite tagSprite,
			int tagStartX, int tagY, boolean lastPresents)
	{
		this.module = module;
		this.presentSprite = sprite;
		baseOffset = offset;
		this.tagSprite = tagSprite;
		this.tagStartX = tagStartX;
		this.tagY = tagY;
		this.lastPresents = lastPresents;
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		// Hover runs unless this flag is exactly Boolean.FALSE, so a missing flag counts as
		// enabled.
		if (!Boolean.FALSE.equals(presentSprite.getUserData("w2RoomInputEnabled")))
		{
			final int factor = 10;
			float f = 1 + factor / 100f;
			// With factor 10, f is 1.1 and the offset is a twentieth of the height; for example,
			// 60 px gives 60 / 10 / 2 = 3.
			int yOffset = presentSprite.getHeight() / factor / 2;
			presentSprite.addAnimationStepReplaceOnlyIfDifferent(new FadeStep(100, 0, baseOffset
					+ yOffset, f, f));
			tagSprite.addAnimationStepReplaceOnlyIfDifferent(new FadeStep(100, tagStartX / 2, tagY,
					1 / f, 0f, 255, false));
		}
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		if (!Boolean.FALSE.equals(presentSprite.getUserData("w2RoomInputEnabled")))
		{
			presentSprite.addAnimationStepReplaceOnlyIfDifferent(new FadeStep(100, 0, baseOffset, 1f, 1f));
			// Tags of the last presents rest at alpha 0, so they fade out again; other tags stay
			// at 255.
			tagSprite.addAnimationStepReplaceOnlyIfDifferent(new FadeStep(100, tagStartX, tagY, 1f, 0f,
					lastPresents ? 0 : 255, false));
		}
	}
}

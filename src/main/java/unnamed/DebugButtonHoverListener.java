/*
 * Fades the debug button group to alpha 255 when the pointer enters a button it listens on, and
 * back to alpha 1 when it leaves, so the column stays nearly invisible until hovered.
 */
package unnamed;

import ani.GroupSprite;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DebugButtonHoverListener extends MouseAdapter
{
	private final GroupSprite debugGroup;
	private final SolvaViaModule module;

	public DebugButtonHoverListener(SolvaViaModule module, GroupSprite debugGroup)
	{
		this.module = module;
		this.debugGroup = debugGroup;
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		debugGroup.addAnimationStep(new FadeStep(0, 255, false));
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		// fade to alpha 1
		debugGroup.addAnimationStep(new FadeStep(0, 1, false));
	}
}

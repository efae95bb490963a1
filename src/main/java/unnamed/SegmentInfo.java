package unnamed;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for storing information about a map-segment-type.
 * A segment may have different {@link SlotType}s. The locations of the slots are stored in this class.
 */
public class SegmentInfo {
	/**
	 * The segment id.
	 */
  public short id;
  /**
   * The height of this segment.
   */
  public int height;
  /**
   * The image of this segment.
   */
  public String image;
  /**
   * Map containig all slots for this segment.
   */
  private final Map<SlotType,List<Point>> itemSlots = new HashMap<SlotType, List<Point>>();

  /**
   * Creates an instance of type {@link SegmentInfo} with an empty slot list for every {@link SlotType}.
   */
  public SegmentInfo() {
	// Every SlotType starts with its own empty list. Callers fill the slots by adding to the list
	// that getSlotPoints returns.
	for (SlotType slotType : SlotType.values()) {
		itemSlots.put(slotType, new ArrayList<Point>());
    }
  }
  /**
   * Returns the slots of this segment for a given {@link SlotType} or null when the type is not valid.
   * @param type The {@link SlotType} of the desired slot.
   * @return A list with all slots of the specified {@link SlotType}.
   */
  public List<Point> getSlotPoints(SlotType type) {
	// Any non-null SlotType yields a list, never null. Only a null type yields null.
	return itemSlots.get(type);
  }

  @Override
  public String toString() {
    return "Segment [id="+this.id+", image="+this.image+", height="+this.height+", itemSlots="+itemSlots+"]";
  }
}

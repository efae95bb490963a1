package unnamed;

/**
 * Holds the type of the segment on a slot-place and the index of this place.
 */
public class SegmentPlacement {
	/**
	 * The segment which is on this slot-place.
	 */
  public SegmentInfo segment;
  /**
   * The index of this {@link #segment}.
   */
  public int index;

  /**
   * The Constructor of this class.
   * @param segment The segment of this slot-place.
   * @param index The index of this segment.
   */
  public SegmentPlacement(SegmentInfo segment, int index) {
    // No checks are made: segment may be null and index may be any int.
    this.segment = segment;
    this.index = index;
  }
}

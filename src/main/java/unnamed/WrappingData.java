/*
 * Holds a wrapping's id, image and size as public fields, and toString lists all three.
 */
package unnamed;

public class WrappingData {
	  public short id;
	  public WrappingSize size;
	  public String image;
	  public WrappingData(short id, String image, WrappingSize size) {
	    this.id = id;
	    this.image = image;
	    this.size = size;
	  }
	  @Override
	  public String toString() {
	    return "Wrapping [id="+this.id+", size="+this.size+", image="+this.image+"]";
	  }
	}

/* Stand-in for sDrop's DropEvent: one dropped file (its absolute path) or piece of text. */
package drop;

import java.io.File;

public class DropEvent {
	final String dropped;

	public DropEvent(String dropped) {
		this.dropped = dropped;
	}

	public boolean isFile() {
		return new File(dropped).isFile();
	}

	public String toString() {
		return dropped;
	}
}

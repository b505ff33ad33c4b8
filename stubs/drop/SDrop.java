/* Stand-in for sDrop (SDrop): makes the sketch window an AWT drop target and hands each drop to the sketch's dropEvent(DropEvent). */
package drop;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class SDrop {
	final PApplet applet;

	public SDrop(PApplet applet) {
		this.applet = applet;
		new DropTarget((Component) applet.getSurface().getNative(), DnDConstants.ACTION_COPY, new DropTargetAdapter() {
			public void drop(DropTargetDropEvent e) {
				e.acceptDrop(DnDConstants.ACTION_COPY);
				try {
					for (String s : dropped(e.getTransferable()))
						applet.getClass().getMethod("dropEvent", DropEvent.class).invoke(applet, new DropEvent(s));
					e.dropComplete(true);
				} catch (Exception ex) {
					ex.printStackTrace();
					e.dropComplete(false);
				}
			}
		}, true);
	}

	/** The dropped files' absolute paths; on Linux they often come only as a text/uri-list. Else the dropped text. */
	static List<String> dropped(Transferable t) throws Exception {
		List<String> all = new ArrayList<>();
		DataFlavor uris = new DataFlavor("text/uri-list;class=java.lang.String");
		if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			for (Object f : (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor))
				all.add(((File) f).getAbsolutePath());
		} else if (t.isDataFlavorSupported(uris)) {
			for (String line : ((String) t.getTransferData(uris)).split("\r?\n"))
				if (line.startsWith("file:")) all.add(new File(new URI(line.trim())).getAbsolutePath());
				else if (!line.isBlank() && !line.startsWith("#")) all.add(line.trim());
		} else {
			all.add((String) t.getTransferData(DataFlavor.stringFlavor));
		}
		return all;
	}
}

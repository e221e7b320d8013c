/*
 * Stand-in for the sponsor (ad) loader, which fetches a banner and its link over the internet.
 * An ad service is not rebuilt here: this answers a blank banner and a link on this machine.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SponsorLoader {

	/**
	 * Element 0 is the banner image, element 1 the link that fire opens.
	 */
	public static Vector load(MIDlet midlet) {
		Vector sponsor = new Vector();
		sponsor.addElement(Image.createImage(120, 30));
		sponsor.addElement("http://localhost/");
		return sponsor;
	}
}

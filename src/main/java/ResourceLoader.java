import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads resources of the MIDlet suite: whole files as bytes, and images.
 */
final class ResourceLoader {
	private static Class owner;

	/** Keeps the MIDlet's class, whose getResourceAsStream finds the suite's files. */
	public void init(Object midlet) {
		// readResource depends on this, so init must run before any resource is read.
		owner = midlet.getClass();
	}

	/** Reads the whole resource; a missing or unreadable one throws, as the loading code expects. */
	public static byte[] readResource(String name) {
		try {
			InputStream in = owner.getResourceAsStream(name);
			byte[] data = new byte[1024];
			int length = 0;
			int read;
			// The buffer doubles as soon as it fills, for example 1024 to 2048, so read is never
			// asked for zero bytes.
			while ((read = in.read(data, length, data.length - length)) > 0) {
				length += read;
				if (length == data.length) {
					byte[] larger = new byte[length * 2];
					System.arraycopy(data, 0, larger, 0, length);
					data = larger;
				}
			}
			in.close();
			byte[] result = new byte[length];
			System.arraycopy(data, 0, result, 0, length);
			return result;
		} catch (java.io.IOException e) {
			// Turns the checked exception into an unchecked one whose message is the resource
			// name.
			throw new RuntimeException(name);
		}
	}

	/** Returns null when the image is missing or cannot be decoded; paint allows null. */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}
}

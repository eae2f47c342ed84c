/* Stand-in for the parts' icon images (not in the repository): blank PNGs, made at build time. */
package rs.evvinor.standin.link;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Writes a transparent PNG for every "(/)....png" resource named in the Java sources under args[1..],
 * into the class folder args[0]; its side is the last number in the name (TI_48S.png: 48), else 16.
 */
public class BlankIcons {
	private static final Pattern RESOURCE = Pattern.compile("\"/?([^\"]+\\.png)\"");
	private static final Pattern SIZE = Pattern.compile("(\\d+)\\D*\\.png$");

	public static void main(String[] args) throws IOException {
		for (int i = 1; i < args.length; i++) try (Stream<Path> sources = Files.walk(Path.of(args[i]))) {
			for (Path source : (Iterable<Path>) sources.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = RESOURCE.matcher(Files.readString(source, java.nio.charset.StandardCharsets.ISO_8859_1));
				while (m.find()) {
					File png = new File(args[0], m.group(1));
					Matcher size = SIZE.matcher(png.getName());
					int side = size.find() ? Math.max(1, Math.min(512, Integer.parseInt(size.group(1)))) : 16;
					png.getParentFile().mkdirs();
					ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB), "png", png);
				}
			}
		}
	}
}

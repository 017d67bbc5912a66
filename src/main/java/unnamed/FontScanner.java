/*
 * Builds the list of system font families. loadSystemFonts takes the first font configuration XML
 * found among fixed paths and hands it to parseFontsXml, which resolves each listed file against
 * several font directories and groups the variants under their family. When no XML is found or it
 * yields nothing, scanSystemFonts instead makes one single-variant family per file in
 * /system/fonts. scanFontDirectory adds families from another directory to the front of a given
 * list. Errors are logged, and whatever was collected before them is kept. The touch-slop and
 * velocity methods are plain wrappers.
 */
package unnamed;

import android.util.Log;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class FontScanner {
	
	/**
	 * Each matching file becomes its own family, named after the file, with one regular variant of
	 * weight 400.
	 */
	public static void scanFontDirectory(ArrayList systemFonts, File dir) {
		try {
			File[] files = dir.listFiles(new ExtensionFilter(3));
			if(files != null) {
				for(File file : files) {
					
					FontFamily fontFamily = new FontFamily();
					fontFamily.name = file.getName();
					FontVariant fontVariant = new FontVariant();
					fontVariant.file = file;
					fontVariant.weight = 400;
					fontVariant.italic = false;
					fontFamily.variants.add(fontVariant);
					
					// Inserting at index 0 puts these families ahead of entries already in the
					// list, in reverse of the order listFiles returned them.
					systemFonts.add(0, fontFamily);
				}
			}
		} catch (Exception e) {
			Log.e("SystemFontHelper", "scanSystemFonts error", e);
		}
	}
	
	
	
	public static int getPagingTouchSlop(ViewConfiguration vc) {
		return vc.getScaledPagingTouchSlop();
	}
	
	public static ArrayList  loadSystemFonts() {
		// Below API level 8 the XML is not read and the directory scan is used directly.
		if (android.os.Build.VERSION.SDK_INT < 8) {
			return scanSystemFonts();
		} else {
			ArrayList systemFonts = new ArrayList();
			try {
				File xmlFile = null;

				String[] possiblePaths = {
					"/system/etc/fonts.xml",
					"/system/etc/system_fonts.xml",
					"/product/etc/fonts.xml",
				};

				// Only the first existing path is used, so an earlier path wins over later ones.
				for (String path : possiblePaths) {
					File file = new File(path);
					if (file.exists()) {
						xmlFile = file;
						break;
					}
				}

				Logger.log("Fonts xmlFile = " + xmlFile);

				if (xmlFile != null && xmlFile.exists()) {
					systemFonts = parseFontsXml(xmlFile);
				}

				// Prevent empty list if not supported
				if (systemFonts.isEmpty()) {
					systemFonts = scanSystemFonts();
				}
			} catch (Exception e) {
				Log.e("SystemFontHelper", "Error loading fonts", e);
			}
			return systemFonts;
		}
	}
	
	public static float getVelocityX(VelocityTracker vt, int pointerId) {
		return vt.getXVelocity(pointerId);
	}

	public static ArrayList<FontFamily> parseFontsXml(File xmlFile) {
		ArrayList<FontFamily> systemFonts = new ArrayList<>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(xmlFile);

			doc.getDocumentElement().normalize();
			NodeList familyList = doc.getElementsByTagName("family");

			for (int i = 0; i < familyList.getLength(); i++) {
				Element familyElement = (Element) familyList.item(i);

				FontFamily family = new FontFamily();
				ArrayList<FontVariant> variants = family.variants;

				// getAttribute returns an empty string when the attribute is absent, and the
				// empty-name checks below handle that case.
				family.name = familyElement.getAttribute("name");

				NodeList fontList = familyElement.getElementsByTagName("font");
				for (int j = 0; j < fontList.getLength(); j++) {
					Element fontElement = (Element) fontList.item(j);

					FontVariant variant = new FontVariant();
					
					String fontFile = fontElement.getTextContent().trim();

					File realFontFile = null;

					// find real address of fonts
					String[] possibleFontDirs = {
						"/system/fonts",
						"/system/font",
						"/product/fonts",
						"/vendor/fonts",
						"/system_ext/fonts"
					};

					// The first directory that holds the file name wins; a file found in none of
					// them is skipped and adds no variant.
					for (String dir : possibleFontDirs) {
						File file = new File(dir, fontFile);
						if (file.exists()) {
							realFontFile = file;
							break;
						}
					}
					
					if (realFontFile != null) {
						variant.file = realFontFile;

						// if couldn't read family name from xml, read it from font
						if(family.name == null || family.name.length() == 0) {
							try {
								ParsedFontInfo info = FontNameParser.parseFont(realFontFile);
								if(info != null) {
									if(info.familyName != null && info.familyName.length() != 0) {
										family.name = info.familyName;
									}
									variant.weight = info.weight;
									variant.italic = info.italic;
								}
							} catch (Exception e) {
								continue;
							}
						}
						
						// A variant whose family still has no name after both sources is dropped.
						if(family.name == null || family.name.length() == 0) continue;
						
						try {
							// A missing or non-numeric weight attribute throws here and falls back
							// to 400.
							variant.weight = Integer.parseInt(fontElement.getAttribute("weight"));
						} catch (Exception e) {
							variant.weight = 400;
						}
						variant.italic = "italic".equals(fontElement.getAttribute("style"));
						
						boolean isSimilar = false;
						
						// A variant counts as a duplicate when an existing one uses the same file,
						// the same italic flag and the same side of weight 700; for example 400
						// and 500 on one file collapse into one, while 400 and 800 stay separate.
						for(FontVariant var : variants) {
							boolean boldC = var.weight > 700 == variant.weight > 700;
							boolean italicC = var.italic == variant.italic;
							boolean fileC = var.file.equals(variant.file);
							if(boldC && italicC && fileC) {
								Logger.log("Similar: " + variant + " and " + var);
								isSimilar = true;
								break;
							}
						}
						
						if(!isSimilar) variants.add(variant);
					}
				}

				// Families with no resolvable variant are left out of the result.
				if (!variants.isEmpty()) {
					systemFonts.add(family);
				}
			}

		} catch (Exception e) {
			Log.e("SystemFontHelper", "parseFontsXml error", e);
		}
		return systemFonts;
	}

	public static ArrayList<FontFamily> scanSystemFonts() {
		ArrayList systemFonts = new ArrayList();
		try {
			File dir = new File("/system/fonts");
			File[] files = dir.listFiles(new ExtensionFilter(2));
			if(files != null) {
				for(File file : files) {
					
					FontFamily fontFamily = new FontFamily();
					fontFamily.name = file.getName();
					FontVariant fontVariant = new FontVariant();
					fontVariant.file = file;
					fontVariant.weight = 400;
					fontVariant.italic = false;
					fontFamily.variants.add(fontVariant);
					
					systemFonts.add(fontFamily);
				}
			}
		} catch (Exception e) {
			Log.e("SystemFontHelper", "scanSystemFonts error", e);
		}
		return systemFonts;
	}
}

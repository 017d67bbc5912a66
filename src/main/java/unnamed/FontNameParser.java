/*
 * Reads a TrueType or OpenType font file to fill a ParsedFontInfo with family, subfamily and full
 * names, an italic flag and a weight. parseFont walks the table directory and records each table's
 * offset by tag. It decodes the name table's records through decodeText into lists keyed by name
 * ID, and lets pickName choose one string per field. The weight comes from the subfamily text via
 * parseWeight, and a nonzero OS/2 weight class then replaces it; failures to open or read give
 * null.
 */
package unnamed;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class FontNameParser {

	/**
	 * Name IDs are tried in array order, and the first one with any entries decides the result by
	 * the platform order below; null means no ID had entries.
	 */
	public static String pickName(HashMap names, int[] nameIds) {
		int count = nameIds.length;

		for(int index = 0; index < count; ++index) {
			int nameId = nameIds[index];
			List entries = (List)names.get(nameId);
			if(entries != null && !entries.isEmpty()) {
				// prefer Windows English (or language 0) entries
				Iterator iterator = entries.iterator();

				while(iterator.hasNext()) {
					NameEntry entry = (NameEntry)iterator.next();
					if(entry.platformId == 3 && (entry.languageId == 1033 || entry.languageId == 0)) {
						return entry.value;
					}
				}

				iterator = entries.iterator();

				while(iterator.hasNext()) {
					NameEntry entry = (NameEntry)iterator.next();
					if(entry.platformId == 3) {
						return entry.value;
					}
				}

				iterator = entries.iterator();

				while(iterator.hasNext()) {
					NameEntry entry = (NameEntry)iterator.next();
					if(entry.platformId == 0) {
						return entry.value;
					}
				}

				iterator = entries.iterator();

				while(iterator.hasNext()) {
					NameEntry entry = (NameEntry)iterator.next();
					if(entry.platformId == 1) {
						return entry.value;
					}
				}

				// No entry had platform 3, 0 or 1, so the first entry is used whatever its
				// platform.
				return ((NameEntry)entries.get(0)).value;
			}
		}

		return null;
	}

	/**
	 * Expects lowercase text and tests compound names before their parts, so "extralight" gives
	 * 200 rather than 300 and "semibold italic" gives 600 rather than 700; text with no keyword
	 * gives 400.
	 */
	public static int parseWeight(String style) {
		if(style.contains("thin")) {
			return 100;
		} else if(!style.contains("extralight") && !style.contains("ultralight")) {
			return style.contains("light")?300:(!(style.contains("regular") || style.contains("book")) && !style.contains("normal")?(style.contains("medium")?500:(style.contains("semibold") || style.contains("demibold")?600:(style.contains("extrabold")?800:(style.contains("bold")?700:(style.contains("black") || style.contains("heavy")?900:400))))):400);
		} else {
			return 200;
		}
	}

	public static ParsedFontInfo parseFont(File fontFile) {
		RandomAccessFile file;
		try {
			file = new RandomAccessFile(fontFile, "r");
		} catch (Exception e) {
			return null;
		}

		try {
			// The table count is the 16-bit field at byte 4 of the font header, and the 16-byte
			// directory entries begin at byte 12.
			file.seek(4L);
			int tableCount = file.readUnsignedShort();
			file.seek(12L);
			HashMap tables = new HashMap();
			int tableIndex = 0;

			while(true) {
				if(tableIndex >= tableCount) {
					ParsedFontInfo info = new ParsedFontInfo();
					TableRecord nameTable = (TableRecord)tables.get("name");
					if(nameTable != null) {
						file.seek(nameTable.offset);
						// format
						file.readUnsignedShort();
						int recordCount = file.readUnsignedShort();
						int stringOffset = file.readUnsignedShort();
						ArrayList records = new ArrayList();
						int recordIndex = 0;

						while(recordIndex < recordCount) {
							NameRecord record = new NameRecord();
							record.platformId = file.readUnsignedShort();
							// encoding id is not used
							file.readUnsignedShort();
							record.languageId = file.readUnsignedShort();
							record.nameId = file.readUnsignedShort();
							record.length = file.readUnsignedShort();
							record.offset = file.readUnsignedShort();
							records.add(record);
							++recordIndex;
						}

						// Record offsets are relative to the string storage, e.g. a name table at
						// 1000 with stringOffset 54 puts a record with offset 10 at byte 1064.
						long stringBase = nameTable.offset + stringOffset;
						HashMap names = new HashMap();
						int recordTotal = records.size();
						recordIndex = 0;

						while(true) {
							if(recordIndex >= recordTotal) {
								break;
							}

							NameRecord record = (NameRecord)records.get(recordIndex);
							// Empty records are skipped and records whose bytes fail to decode are
							// dropped, so a name ID may end up with no list at all.
							if(record.length != 0) {
								file.seek(record.offset + stringBase);
								byte[] bytes = new byte[record.length];
								file.readFully(bytes);
								String text = decodeText(record.platformId, bytes);
								if(text != null) {
									List entries = (List)names.get(record.nameId);
									if(entries == null) {
										entries = new ArrayList();
										names.put(record.nameId, entries);
									}

									entries.add(new NameEntry(record.platformId, record.languageId, text));
								}
							}

							++recordIndex;
						}

						// Family prefers name ID 16, then 1, then 4; full name prefers 4 and falls
						// back to 1; subfamily uses ID 2 only.
						info.familyName = pickName(names, new int[]{16, 1, 4});
						info.subfamily = pickName(names, new int[]{2});
						info.fullName = pickName(names, new int[]{4, 1});
						String subfamily = info.subfamily;
						if(subfamily != null) {
							String style = subfamily.toLowerCase();
							info.italic = style.contains("italic") || style.contains("oblique");
							info.weight = parseWeight(style);
						}
					}

					TableRecord os2Table = (TableRecord)tables.get("OS/2");
					if(os2Table != null) {
						try {
							file.seek(os2Table.offset);
							// version
							file.readUnsignedShort();
							// average char width
							file.readShort();
							// The weight class follows the version and average width fields; a
							// zero keeps the text-derived weight, and a read failure here keeps
							// whatever the name table gave.
							int weightClass = file.readUnsignedShort();
							if(weightClass > 0) {
								info.weight = weightClass;
							}
						} catch (Exception ignored) {
						}
					}

					try {
						file.close();
						return info;
					} catch (Exception e) {
						return null;
					}
				}

				// table directory entry: tag, checksum, offset, length
				TableRecord table = new TableRecord();
				// Tags are read as ISO-8859-1 so each byte maps to one character, matching keys
				// such as "name" and "OS/2"; a repeated tag keeps the last entry.
				byte[] tagBytes = new byte[4];
				file.readFully(tagBytes);
				String tag = new String(tagBytes, "ISO-8859-1");
				file.readInt();
				long offset = (long)file.readInt();
				// readInt is signed, so masking to 32 bits turns e.g. -1 into 4294967295 and keeps
				// large offsets positive.
				offset &= 4294967295L;
				file.readInt();
				table.offset = offset;
				tables.put(tag, table);
				++tableIndex;
			}
		} catch (Throwable failure) {
			try {
				file.close();
			} catch (Throwable closeFailure) {
				try {
					// Attaches the close failure to the original through reflection; if that
					// lookup or call fails, the close failure is dropped.
					Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class).invoke(failure, closeFailure);
				} catch (Exception ignored) {
				}
			}

			// Errors propagate, and every other failure, including I/O errors, returns null.
			if(failure instanceof Error) {
				throw (Error)failure;
			}

			return null;
		}
	}

	/**
	 * Platforms 0 and 3 decode as UTF-16BE, platform 1 as MacRoman with a Latin-1 fallback, and
	 * any other as Latin-1; null when decoding throws.
	 */
	public static String decodeText(int platformId, byte[] bytes) {
		try {
			if(platformId == 0) {
                return new String(bytes, "UTF-16BE");
			} else if(platformId == 3) {
                return new String(bytes, "UTF-16BE");
			} else if(platformId != 1) {
				return new String(bytes, Charset.forName("ISO-8859-1"));
			}
		} catch (Exception e) {
			return null;
		}

		try {
			return new String(bytes, Charset.forName("MacRoman"));
		} catch (Exception e) {
			// MacRoman may be unavailable; fall back to Latin-1
			try {
				return new String(bytes, Charset.forName("ISO-8859-1"));
			} catch (Exception fallbackFailure) {
				return null;
			}
		}
	}

	public static int getOverScroll(LayoutAttrs pager) {
		return pager.getOverScrollMode();
	}
}

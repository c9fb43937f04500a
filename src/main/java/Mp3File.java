/*
 * Reads and rewrites the tags of an audio file given by a path without URL scheme. readFileInfo
 * fills size and duration, while readMetaData, readId3v1 and readId3v2 each reset the tag fields
 * and then fill them from the player's metadata, the last 128 bytes, or the leading ID3v2 frames,
 * so the last reader called wins. writeTags streams a new file next to the original: a fresh
 * ID3v2.3 tag, the audio with old tags dropped, and an optional ID3v1 tag, reporting progress to
 * the midlet. It then deletes the original and renames the copy. Static helpers split paths and
 * convert between Unicode and Windows-1251 byte codes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MetaDataControl;

public final class Mp3File {

	/**
	 * Whole seconds, or 0 when the player cannot tell.
	 */
	public long duration = 0;
	public long fileSize = 0;

	public String title;
	public String artist;
	public String album;

	/**
	 * Raw image bytes of the last APIC frame read, null when there is none; coverType holds its
	 * lowercased MIME text.
	 */
	public byte[] coverArt;
	public String coverType;

	public static String fileScheme = "file://";
	static {
		try {
			String platform = System.getProperty("microedition.platform").toUpperCase();
			if (platform.indexOf("SONYERICSSON") != -1) {
				fileScheme = "file://";
			} else {
				fileScheme = "file:/";
			}
		} catch (Exception e) {
		}
	}

	/**
	 * For "/a/b/song.mp3" this gives "song.mp3", or "song" without extension; with no slash the
	 * whole path is used, since -1 + 1 is 0.
	 */
	public static String baseName(String path, boolean withExt) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (!withExt) {
			int pos = name.lastIndexOf('.');
			if (pos != -1) {
				name = name.substring(0, pos);
			}
		}
		return name;
	}

	/**
	 * "/a/b/song.mp3" is first cut to "/a/b", then "b" is returned.
	 */
	public static String parentFolderName(String path) {
		int pos = path.lastIndexOf('/');
		if (pos != -1) {
			path = path.substring(0, pos);
		}

		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Keeps the trailing slash: "/a/b/song.mp3" gives "/a/b/", and a path without a slash gives
	 * "".
	 */
	public static String directoryOf(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/**
	 * The string's bytes in the platform default encoding are each mapped through
	 * cp1251CodeToChar, one char per byte.
	 */
	private static String fromCp1251Bytes(String s) {
		String dest = "";
		if (s == null || s.equals("")) {
			return dest;
		}

		byte[] b = s.getBytes();
		for (int i = 0; i < b.length; i++) {
			char c = cp1251CodeToChar(b[i]);
			dest += c;
		}

		return dest;
	}

	/**
	 * Little-endian, low byte first: bytes 0x41 0x00 give 'A'; an odd trailing byte is dropped by
	 * the integer division.
	 */
	private static String decodeUtf16(byte[] b, int start) {
		char[] dest = new char[(b.length - start) / 2];
		for (int i = 0; i < dest.length; i++) {
			dest[i] = (char)(b[start + i * 2 + 1] << 8);
			// Masking stops a negative low byte from sign-extending over the high byte.
			dest[i] += b[start + i * 2] & 0xFF;
		}

		return String.valueOf(dest);
	}

	/**
	 * Little-endian with no byte order mark; putTextFrame writes the mark before these bytes.
	 */
	private static byte[] encodeUtf16(String s) {
		byte[] dest = new byte[s.length() * 2];
		char[] array = s.toCharArray();
		for (int i = 0; i < s.length(); i++) {
			dest[i * 2] = (byte)array[i];
			dest[i * 2 + 1] = (byte)(array[i] >> 8);
		}

		return dest;
	}

	/**
	 * Each result char holds the byte value from charToCp1251Code, not a Unicode letter.
	 */
	public static String toCp1251(String s) {
		String dest = "";
		if (s == null || s.equals("")) {
			return dest;
		}

		char[] b = s.toCharArray();
		for (int i = 0; i < b.length; i++) {
			dest += (char)charToCp1251Code(b[i]);
		}

		return dest;
	}

	private static char cp1251CodeToChar(int code) {
		// Signed bytes -128..-1 become 128..255.
		if (code < 0) {
			code += 256;
		}

		char c = (char)code;
		if (code == 168) { // Ё
			return 1025;
		} else if (code == 184) { // ё
			return 1105;
		} else if (code >= 192 && code <= 255) {
			// 192..255 map to U+0410..U+044F, e.g. 192 gives 1040; other codes pass through
			// unchanged.
			return (char)(code + 848);
		} else {
			return c;
		}
	}

	private static int charToCp1251Code(char c) {
		if (c == 1025) { // Ё
			return 168;
		} else if (c == 1105) { // ё
			return 184;
		} else if (c >= 'А' && c <= 'я') {
			// The inverse of cp1251CodeToChar: 1040 gives 192; chars outside these cases come back
			// as their own value, which may exceed 255.
			return c - 848;
		} else {
			return c;
		}
	}

	/**
	 * Receives updateProgress after each copied chunk in writeTags.
	 */
	private MainMidlet progressListener;
	private String path;

	public Mp3File(String path, MainMidlet progressListener) {
		this.path = path;
		this.progressListener = progressListener;
		clearTags();
	}

	private void clearTags() {
		title = "";
		artist = "";
		album = "";
		coverArt = null;
		coverType = "";
	}

	private static String nullToEmpty(String value) {
		return value != null ? value : "";
	}

	// InputStream.skip may skip fewer bytes than asked
	private static void skip(InputStream is, long count) throws IOException {
		long skipped;
		// Stops when skip returns 0, so near the end of the stream fewer bytes than asked may be
		// skipped.
		while (count > 0 && (skipped = is.skip(count)) > 0) {
			count -= skipped;
		}
	}

	public final void readFileInfo() {
		fileSize = 0;
		duration = 0;
		// Size and duration sit in separate try blocks, so a failed size read still lets duration
		// be tried.
		try {
			FileConnection fileConnection = (FileConnection)Connector.open("file://" + path, Connector.READ);
			fileSize = fileConnection.fileSize();
			fileConnection.close();
		} catch (IOException e) {
		}

		Player player = null;
		try {
			player = Manager.createPlayer(fileScheme + path);
			player.realize();
			player.prefetch();
			// getDuration gives microseconds after prefetch, or -1 when unknown; 215,000,000
			// becomes 215.
			duration = player.getDuration();
			if (duration == -1) {
				duration = 0;
			} else {
				duration /= 1000 * 1000;
			}
		} catch (Exception e) {
		} finally {
			// Closes the player on success and failure alike.
			if (player != null) {
				player.close();
			}
		}
	}

	public final void readMetaData() {
		clearTags();

		Player player = null;
		try {
			player = Manager.createPlayer(fileScheme + path);
			player.realize();
			player.prefetch();

			MetaDataControl mdc = (MetaDataControl)player.getControl("MetaDataControl");
			if (mdc != null) {
				title = nullToEmpty(mdc.getKeyValue("title"));
				// The "author" key fills artist.
				artist = nullToEmpty(mdc.getKeyValue("author"));
				album = nullToEmpty(mdc.getKeyValue("album"));
			}
		} catch (Exception e) {
		} finally {
			if (player != null) {
				player.close();
			}
		}
	}

	public final void readId3v1() {
		clearTags();

		if (!path.toLowerCase().endsWith(".mp3")) {
			return;
		}

		try {
			FileConnection fileConnection = (FileConnection)Connector.open("file://" + path, Connector.READ);
			fileSize = fileConnection.fileSize();

			byte tag[] = null;
			try {
				DataInputStream is = fileConnection.openDataInputStream();
				tag = new byte[128];
				// A file shorter than 128 bytes makes the count negative, so nothing is skipped
				// and the tag is read from the start or fails.
				skip(is, fileSize - 128);
				is.readFully(tag);
				is.close();
			} catch (Exception e) {
				tag = null;
			}
			fileConnection.close();

			// Title, artist and album are 30-byte fields at offsets 3, 33 and 63; trim strips
			// their zero padding.
			if (tag != null && new String(tag, 0, 3).equals("TAG")) {
				title = fromCp1251Bytes(new String(tag, 3, 30).trim());
				artist = fromCp1251Bytes(new String(tag, 33, 30).trim());
				album = fromCp1251Bytes(new String(tag, 63, 30).trim());
			}
		} catch (IOException e) {
		}
	}

	public final void readId3v2() {
		clearTags();

		if (!path.toLowerCase().endsWith(".mp3")) {
			return;
		}

		try {
			FileConnection fileConnection = (FileConnection)Connector.open("file://" + path, Connector.READ);
			fileSize = fileConnection.fileSize();

			DataInputStream is = fileConnection.openDataInputStream();
			byte[] bytes = new byte[3];
			is.read(bytes);
			if (new String(bytes).equals("ID3")) {
				// Skips the two version bytes and the flags byte.
				skip(is, 3);
				bytes = new byte[4];
				is.read(bytes);

				// Seven bits per byte, excluding the 10-byte header: bytes 0,0,2,1 give 2*128+1 =
				// 257.
				int tagSize = bytes[0] * 2097152 + bytes[1] * 16384 + bytes[2] * 128 + bytes[3];
				// The buffer holds the body plus 10 more bytes, so the file must hold header, body
				// and those 10 bytes: a 1000-byte body needs at least 1020 bytes.
				byte[] tag = tagSize >= 0 && tagSize + 20L <= fileSize ? new byte[tagSize + 10] : null;

				if (tag != null) {
					is.readFully(tag);
					ByteArrayInputStream bais = new ByteArrayInputStream(tag);

					while (true) {
						bytes = new byte[4];
						// A zero first byte means padding after the last frame.
						if (bais.read(bytes) != 4 || bytes[0] == 0) {
							break;
						}

						String id = new String(bytes);
						// Frame sizes are plain big-endian bytes: 0,0,1,0 gives 256; a read past
						// the end returns -1 and the check below stops the loop.
						int size = bais.read() * 16777216 + bais.read() * 65536 + bais.read() * 256 + bais.read();
						bais.skip(2);
						if (size < 0 || size > bais.available()) {
							break;
						}
						bytes = new byte[size];
						bais.read(bytes);
						if (id.equals("TPE1") || id.equals("TALB") || id.equals("TIT2")) {
							String data = null;
							// Encoding byte 1 followed by FF FE marks UTF-16 little-endian text
							// after those three bytes; otherwise the whole body is read as single
							// bytes, and trim removes a leading encoding byte of 0 or 1.
							if (size >= 3 && (bytes[0] == 1 && bytes[1] == -1 && bytes[2] == -2)) {
								data = decodeUtf16(bytes, 3);
							} else {
								data = fromCp1251Bytes(new String(bytes).trim());
							}

							// A later frame with the same ID overwrites an earlier one.
							if (id.equals("TPE1")) {
								artist = data;
							} else if (id.equals("TALB")) {
								album = data;
							} else if (id.equals("TIT2")) {
								title = data;
							}
						} else if (id.equals("APIC")) {
							int index = 0;
							int zeroCount = 0;
							// For a body 0,"image/png",0,3,0,image the encoding zero counts one,
							// 'i' resets it and the letters build coverType, then the MIME zero,
							// type byte 3 and description zero reach three, leaving index at the
							// image start.
							while (zeroCount != 3 && index < bytes.length) {
								// The picture type, after the MIME type's terminator, counts as a zero whatever its value
								if (bytes[index] == 0 || zeroCount == 1 && coverType.length() > 0) {
									zeroCount++;
								} else {
									coverType += (char)bytes[index];
									zeroCount = 0;
								}

								index++;
							}
							coverType = coverType.toLowerCase().trim();
							try {
								coverArt = new byte[bytes.length - index];
								System.arraycopy(bytes, index, coverArt, 0, coverArt.length);
							} catch (Throwable e) {
								coverArt = null;
							}
						}
					}

					bais.close();
				}
			}
			is.close();
			fileConnection.close();
		} catch (Exception e) {
		}
	}

	private int writeTextFrame(byte dest[], int destStart, String frameName, String value) {
		return putTextFrame(dest, destStart, frameName, encodeUtf16(value));
	}

	/**
	 * Returns the frame length, not an end position, so callers add it. Value "Hi" gives 4 bytes,
	 * size field 7 for encoding byte, mark and text, and 17 returned.
	 */
	private static int putTextFrame(byte dest[], int destStart, String frameName, byte[] value) {
		// Frame ID   $xx xx xx xx (four characters)
		// Size       $xx xx xx xx
		// Flags      $xx xx

		int pos = destStart;
		//	Frame Id
		System.arraycopy(frameName.getBytes(), 0, dest, pos, 4);
		pos += 4;
		//	Size
		byte size[] = new byte[4];
		size[0] = 0;
		size[1] = 0;
		size[2] = (byte)((value.length + 3) >> 8 & 0xFF);
		size[3] = (byte)((value.length + 3) & 0xFF);
		System.arraycopy(size, 0, dest, pos, 4);
		pos += 4;
		//	Flags, UTF-16 encoding and byte order mark
		System.arraycopy(new byte[] {
			0, 0, 1, -1, -2
		}, 0, dest, pos, 5);
		pos += 5;
		// Value
		System.arraycopy(value, 0, dest, pos, value.length);

		// Return frame length
		return 13 + value.length;
	}

	/**
	 * Returns the end position, so the caller assigns it. frameSize counts encoding byte, MIME
	 * terminator, picture type and description terminator: "image/png" with 1000 image bytes gives
	 * 1013. readId3v2's APIC scan consumes exactly this layout.
	 */
	private static int putPictureFrame(byte dest[], int destStart, String imageMime, byte[] image) {
		int pos = destStart;
		// Frame ID
		System.arraycopy("APIC".getBytes(), 0, dest, pos, 4);
		pos += 4;

		// Frame size
		int frameSize = imageMime.length() + image.length + 4;
		byte size[] = new byte[4];
		size[0] = 0;
		size[1] = (byte)(frameSize >> 16 & 0xFF);
		size[2] = (byte)(frameSize >> 8 & 0xFF);
		size[3] = (byte)(frameSize & 0xFF);
		System.arraycopy(size, 0, dest, pos, 4);
		pos += 4;

		// Flags and text encoding
		System.arraycopy(new byte[] {
			0, 0, 0
		}, 0, dest, pos, 3);
		pos += 3;

		// Mime type
		System.arraycopy(imageMime.getBytes(), 0, dest, pos, imageMime.length());
		pos += imageMime.length();

		// Mime terminator, picture type and empty description
		System.arraycopy(new byte[] {
			0, 0, 0
		}, 0, dest, pos, 3);
		pos += 3;

		// Image
		System.arraycopy(image, 0, dest, pos, image.length);
		pos += image.length;

		return pos;
	}

	// Returns false when the tags could not be written
	public final boolean writeTags(String id3v1Title, String id3v1Artist, String id3v1Album, String id3v2Title, String id3v2Artist, String id3v2Album, String image) {
		if (!path.toLowerCase().endsWith(".mp3")) {
			return false;
		}

		try {
			FileConnection fileConnection = (FileConnection)Connector.open("file://" + path, Connector.READ_WRITE);
			FileConnection tempFileConnection = (FileConnection)Connector.open("file://" + path + "__", Connector.READ_WRITE);
			if (tempFileConnection.exists()) {
				tempFileConnection.delete();
			}
			tempFileConnection.create();

			DataInputStream is = fileConnection.openDataInputStream();
			OutputStream os = tempFileConnection.openOutputStream();

			// The last 128 bytes are kept aside as a possible ID3v1 slot; a 5,000,000-byte file
			// with a 2000-byte old tag copies 5,000,000 - 128 - 10 - 2000 = 4,997,862 bytes.
			int dataSize = (int)(fileConnection.fileSize() - 128);
			boolean hasId3v2 = false;
			byte[] bytes = new byte[10];
			is.readFully(bytes);
			dataSize -= 10;
			// The assignment inside the condition records whether the first 10 bytes were a tag
			// header.
			if (hasId3v2 = new String(bytes, 0, 3).equals("ID3")) {
				int tagSize = bytes[6] * 2097152 + bytes[7] * 16384 + bytes[8] * 128 + bytes[9];
				skip(is, tagSize);
				dataSize -= tagSize;
			}

			int tagPos = 0;

			FileConnection imageConnection = null;
			DataInputStream imageIs = null;
			int imageSize = 0;
			if (image != null) {
				imageConnection = (FileConnection)Connector.open("file://" + image, Connector.READ);
				imageIs = imageConnection.openDataInputStream();
				imageSize = (int)imageConnection.fileSize();
			}

			// 1024 bytes cover header, text frames and picture overhead; unused bytes stay zero as
			// padding and are counted in the tag size. Frames larger than this throw and make the
			// method return false.
			byte[] id3v2 = new byte[1024 + imageSize];

			// ID3
			System.arraycopy("ID3".getBytes(), 0, id3v2, tagPos, 3);
			tagPos += 3;
			// Version
			System.arraycopy(new byte[] {
				3, 0
			}, 0, id3v2, tagPos, 2);
			tagPos += 2;
			// Flag
			System.arraycopy(new byte[] {
				0
			}, 0, id3v2, tagPos, 1);
			tagPos += 1;
			// Size
			int size = id3v2.length - 10;
			byte byteSelector = 0x7F;
			byte[] sizeBytes = new byte[4];
			sizeBytes[0] = 0;
			sizeBytes[1] = (byte)(size >> 14 & byteSelector);
			sizeBytes[2] = (byte)(size >> 7 & byteSelector);
			// Seven bits per byte: a 1034-byte buffer stores 1024 as 0,0,8,0.
			sizeBytes[3] = (byte)(size & byteSelector);
			System.arraycopy(sizeBytes, 0, id3v2, tagPos, 4);
			// Jumps past the four size bytes to the first frame.
			tagPos = 10;

			// Album
			if (id3v2Album != null && !id3v2Album.equals("")) {
				tagPos += writeTextFrame(id3v2, tagPos, "TALB", id3v2Album);
			}

			// Artist
			if (id3v2Artist != null && !id3v2Artist.equals("")) {
				tagPos += writeTextFrame(id3v2, tagPos, "TPE1", id3v2Artist);
			}

			// Song
			if (id3v2Title != null && !id3v2Title.equals("")) {
				tagPos += writeTextFrame(id3v2, tagPos, "TIT2", id3v2Title);
			}

			// Image
			if (image != null) {
				String mime = "*/*";
				String lower = image.toLowerCase();
				if (lower.endsWith(".bmp")) {
					mime = "image/bmp";
				} else if (lower.endsWith(".jpg")) {
					mime = "image/jpeg";
				} else if (lower.endsWith(".png")) {
					mime = "image/png";
				}

				byte[] imageData = new byte[imageSize];
				imageIs.readFully(imageData);
				tagPos = putPictureFrame(id3v2, tagPos, mime, imageData);
				imageIs.close();
				imageConnection.close();
			}

			// With no frames written, no ID3v2 tag goes out, so any old one is removed.
			if (tagPos != 10) {
				os.write(id3v2);
				os.flush();
			}

			// Without an old tag the 10 bytes read are audio and must be kept.
			if (!hasId3v2) {
				os.write(bytes, 0, 10);
				os.flush();
			}

			int done = 0;
			int processed = 0;
			System.gc();
			// Collecting garbage first makes the estimate larger; the buffer is half of free
			// memory, capped at 64 KB.
			int freeMemory = (int)(Runtime.getRuntime().freeMemory() / 2);
			freeMemory = Math.min(freeMemory, 65536);
			byte[] source = new byte[freeMemory];
			while ((done = Math.min(source.length, (dataSize - processed))) > 0) {
				is.readFully(source, 0, done);
				os.write(source, 0, done);
				os.flush();
				processed += done;
				progressListener.updateProgress(dataSize, processed);
			}

			// An old ID3v1 tag is dropped; any other trailing 128 bytes are audio and are copied.
			is.readFully(source, 0, 128);
			if (!new String(source, 0, 3).equals("TAG")) {
				os.write(source, 0, 128);
				os.flush();
			}
			// The ID3v1 arguments must not be null; fields are cut to 30 chars and the rest stays
			// zero.
			if (!id3v1Title.equals("") || !id3v1Artist.equals("") || !id3v1Album.equals("")) {
				byte[] id3v1 = new byte[128];
				System.arraycopy("TAG".getBytes(), 0, id3v1, 0, 3);
				System.arraycopy(id3v1Title.getBytes(), 0, id3v1, 3, Math.min(30, id3v1Title.length()));
				System.arraycopy(id3v1Artist.getBytes(), 0, id3v1, 33, Math.min(30, id3v1Artist.length()));
				System.arraycopy(id3v1Album.getBytes(), 0, id3v1, 63, Math.min(30, id3v1Album.length()));
				os.write(id3v1, 0, 128);
				os.flush();
			}

			os.close();
			is.close();

			// The original is deleted only after the copy is fully written; rename takes the bare
			// file name.
			fileConnection.delete();
			tempFileConnection.rename(baseName(path, true));
			tempFileConnection.close();
			fileConnection.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}

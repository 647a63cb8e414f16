/*
 * Part of the stand-in for the app's HTTP server (see StubServer): builds the files it hands out in code,
 * so no binaries are committed: a tiny MP4 (ftyp + moov/mvhd), a one-chapter EPUB, a placeholder apk and
 * solid-colour PNG pictures.
 */
package com.valteza.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Media {
	private Media() {
	}

	/** An MP4 with a file-type box and a movie box holding only its header (no tracks, duration 0). */
	static byte[] mp4() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (DataOutputStream d = new DataOutputStream(b)) {
			d.writeInt(24);
			d.writeBytes("ftypisom");
			d.writeInt(0x200);
			d.writeBytes("isommp41");
			d.writeInt(8 + 108);
			d.writeBytes("moov");
			d.writeInt(108);
			d.writeBytes("mvhd");
			d.writeInt(0); // version 0, flags
			d.writeInt(0); // creation time
			d.writeInt(0); // modification time
			d.writeInt(1000); // time scale
			d.writeInt(0); // duration
			d.writeInt(0x00010000); // rate 1.0
			d.writeShort(0x0100); // volume 1.0
			d.writeShort(0);
			d.writeLong(0);
			for (int v : new int[] { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 })
				d.writeInt(v); // unity matrix
			for (int k = 0; k < 6; k++)
				d.writeInt(0); // pre-defined
			d.writeInt(1); // next track id
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return b.toByteArray();
	}

	/** An EPUB 2 book: mimetype (stored first), META-INF/container.xml, the package file and one chapter. */
	static byte[] epub(String title, String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry e = new ZipEntry("mimetype");
			e.setMethod(ZipEntry.STORED);
			e.setSize(mime.length);
			e.setCompressedSize(mime.length);
			CRC32 crc = new CRC32();
			crc.update(mime);
			e.setCrc(crc.getValue());
			z.putNextEntry(e);
			z.write(mime);
			entry(z, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n"
					+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			entry(z, "content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + xml(title) + "</dc:title>"
					+ "<dc:language>zh</dc:language><dc:identifier id=\"id\">stub-" + Math.abs(title.hashCode()) + "</dc:identifier></metadata>"
					+ "<manifest><item id=\"c1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
					+ "<spine><itemref idref=\"c1\"/></spine></package>");
			entry(z, "chapter1.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + xml(title) + "</title></head>"
					+ "<body><h1>" + xml(title) + "</h1><p>" + xml(text) + "</p></body></html>");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return b.toByteArray();
	}

	/** A placeholder package for the app download: a zip with a manifest only. */
	static byte[] apk() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			entry(z, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nCreated-By: stub server\r\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return b.toByteArray();
	}

	/** A 16x16 PNG in one colour derived from key. */
	static byte[] png(String key) {
		int rgb = 0x404040 | (key.hashCode() & 0xBFBFBF);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < 16; y++) {
				z.write(0); // filter: none
				for (int x = 0; x < 16; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (DataOutputStream d = new DataOutputStream(b)) {
			d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(d, "IHDR", new byte[] { 0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0 });
			chunk(d, "IDAT", raw.toByteArray());
			chunk(d, "IEND", new byte[0]);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return b.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	private static void entry(ZipOutputStream z, String name, String text) throws IOException {
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes(StandardCharsets.UTF_8));
		z.closeEntry();
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

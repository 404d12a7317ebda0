/*
 * Tests how FileManagerImpl.PackInZip turns loose track files into numbered archives in ToSend. A
 * track goes into the next free number together with its crew, points and photo files, and an
 * unfinished KML gets its closing tags. Each extra track gets its own archive. Tracks without
 * coordinates move to BadTracks/<crew> and no archive is made. Each test also checks what is left
 * in the tracks folder and which archive the photo log names.
 */
package com.valranor.app;

import static com.valranor.app.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packing rules of FileManagerImpl.PackInZip */
@RunWith(RobolectricTestRunner.class)
public class PackInZipTest {

	/**
	 * HEAD and SECTION form an open KML prefix. Tests add a coordinate line and leave the closing
	 * tags off, modelling a track still being written.
	 */
	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Document>\n<Folder>\n";
	static final String SECTION = "<Placemark>\n<LineString>\n<coordinates>";

	static void write(String name, String text) throws Exception {
		Files.write(tracks(name).toPath(), text.getBytes("UTF-8"));
	}

	/** the photo log as the camera leaves it for photo_1.jpg */
	static void logPhoto() throws Exception {
		// photo_info holds one entry as a JSON string, not an array, with arch_name empty until
		// packing fills it.
		prefs().edit().putString("photo_log", new JSONObject().put("photo_info",
				new JSONObject().put("file_name", "photo_1.jpg").put("file_user_name", "КП 1").put("date_create", "")
						.put("arch_name", "").put("date_send", "").put("status", "").toString()).toString()).commit();
	}

	static String archiveOfPhoto() throws Exception {
		// Parses the single entry's inner string to read the archive name packing stored.
		return new JSONObject(new JSONObject(prefs().getString("photo_log", "")).getString("photo_info")).getString("arch_name");
	}

	static FileManagerImpl fileManager() {
		return new FileManagerImpl(app(), tracks("").getPath() + "/");
	}

	@Test
	public void packsTrackWithItsFilesIntoTheNextArchive() throws Exception {
		prefs().edit().putString("pref_member", "crew1").commit();
		logPhoto();
		tracks("ToSend").mkdirs();
		// An existing track5.zip makes the new archive track6.zip, so numbering continues after
		// the number present rather than counting archives.
		write("ToSend/track5.zip", "earlier");
		write("track.kml", HEAD + SECTION + "37.5,55.75,0.0\n");   // the section was never closed
		write("group.txt", "crew1");
		write("points.wpt", "-1,КП 1,55.75,37.5\n");
		write("photo_1.jpg", "jpeg");
		write("subj_photo_1.txt", "КП 1");

		assertTrue(fileManager().PackInZip());

		try (ZipFile zip = new ZipFile(tracks("ToSend/track6.zip"))) {
			// Five entries: the closed track and its four companion files.
			assertEquals(5, zip.size());
			String kml = new String(zip.getInputStream(zip.getEntry("track.kml")).readAllBytes(), "UTF-8");
			// The five closing tags follow the last coordinate line, in order.
			assertTrue(kml, kml.endsWith("37.5,55.75,0.0\n</coordinates>\n</LineString>\n</Placemark>\n</Folder>\n</Document>\n"));
			for (String name : new String[] {"group.txt", "points.wpt", "photo_1.jpg", "subj_photo_1.txt"})
				assertTrue(name, zip.getEntry(name) != null);
		}
		// Every loose file went into the archive, leaving only ToSend in the tracks folder.
		assertEquals("[ToSend]", java.util.Arrays.toString(tracks("").list()));
		assertEquals("track6.zip", archiveOfPhoto());
	}

	@Test
	public void eachTrackGoesIntoItsOwnArchive() throws Exception {
		tracks("ToSend").mkdirs();
		write("track.kml", HEAD + SECTION + "37.5,55.75,0.0\n");
		write("photo_1.jpg", "jpeg");   // no points.wpt: the photo and its text go with the track all the same
		write("desc_photo_1.txt", "у моста");
		logPhoto();
		write("track1.kml", HEAD + SECTION + "37.6,55.75,0.0\n");   // left by a session that was ended

		assertTrue(fileManager().PackInZip());

		// track.kml goes to track1.zip with the photo and its description, three entries.
		// track1.kml goes alone into track2.zip, stored inside as track.kml.
		try (ZipFile first = new ZipFile(tracks("ToSend/track1.zip")); ZipFile second = new ZipFile(tracks("ToSend/track2.zip"))) {
			assertEquals(3, first.size());
			assertEquals(1, second.size());
			assertTrue(new String(second.getInputStream(second.getEntry("track.kml")).readAllBytes(), "UTF-8").contains("37.6,55.75"));
		}
		assertEquals("[ToSend]", java.util.Arrays.toString(tracks("").list()));
		// The photo is tied to track1.zip, the archive packed with track.kml.
		assertEquals("track1.zip", archiveOfPhoto());
	}

	@Test
	public void emptyTracksGoToBadTracks() throws Exception {
		prefs().edit().putString("pref_member", "crew1").commit();
		tracks("").mkdirs();
		// Neither track has a coordinate: one has an empty closed section, the other no section at
		// all.
		write("track.kml", HEAD + SECTION + "\n</coordinates>\n</LineString>\n</Placemark>\n</Folder>\n</Document>\n");
		write("track1.kml", HEAD + "</Folder>\n</Document>\n");

		// With nothing worth sending, PackInZip returns false and does not create ToSend.
		assertFalse(fileManager().PackInZip());

		assertTrue(new File(tracks("BadTracks/crew1"), "track1.kml").exists());
		// The two tracks end up as track1.kml and track2.kml under BadTracks/crew1, so moved names
		// are renumbered rather than kept.
		assertTrue(new File(tracks("BadTracks/crew1"), "track2.kml").exists());
		assertFalse(tracks("track.kml").exists());
		assertFalse(tracks("ToSend").exists());
	}
}

/*
 * Loads stubs/card.properties, makes each cert. entry an absolute path, applies each "key=value"
 * change, writes the result to a new temp file and points the system property card.data at it; a
 * new file per call gives a new reader.
 */
package com.welnotix;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Test helper: puts a fresh card in the stand-in reader, the sample card with some keys changed. */
final class Cards {

	static final String READER = "[x] CASTLES EZ100PU 0";

	static void use(String... changes) throws IOException {
		Properties card = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of("stubs/card.properties"))) {
			card.load(in);
		}
		for (String key : card.stringPropertyNames()) {
			if (key.startsWith("cert.")) {
				// StubProvider resolves a cert name against the card file's folder; an absolute
				// path still points into stubs from the temp folder.
				card.setProperty(key, Path.of("stubs", card.getProperty(key)).toAbsolutePath().toString());
			}
		}
		for (String change : changes) {
			String[] pair = change.split("=", 2);
			card.setProperty(pair[0], pair[1]);
		}
		File file = File.createTempFile("card", ".properties");
		file.deleteOnExit();
		try (Writer out = Files.newBufferedWriter(file.toPath())) {
			card.store(out, null);
		}
		System.setProperty("card.data", file.getPath());
	}
}

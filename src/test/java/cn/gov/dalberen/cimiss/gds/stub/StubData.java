package cn.gov.dalberen.cimiss.gds.stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the GDS stand-in on a free loopback port over a copy of stubs/data.
 */
public final class StubData {

	private StubData() {
	}

	public static GDSServerStub start(Path folder) throws IOException {
		Path source = Paths.get("stubs/data");
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Files.walk gives each folder before its contents, so a folder exists before its
				// files are copied into it. The target folder must be empty or missing.
				Files.copy(path, folder.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return new GDSServerStub(0, folder);
	}
}

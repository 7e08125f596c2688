package cn.gov.dalberen.cimiss.gds.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.gov.dalberen.cimiss.gds.stub.GDSServerStub;
import cn.gov.dalberen.cimiss.gds.stub.StubData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GDSFileDownloaderTest {

	@TempDir
	Path folder;

	/**
	 * One test, since saveAsDiamond stays set once a run sets it: the plain runs come first.
	 */
	@Test
	public void downloadsNameRangePlainThenAsDiamond() throws Exception {
		Path served = Files.createDirectory(folder.resolve("served"));
		GDSServerStub stub = StubData.start(served);
		// a sub-folder whose name is inside the range
		Files.createDirectory(served.resolve("ECMWF_HR/TMP/850/17112708.030"));
		String port = String.valueOf(stub.getPort());
		Path local = folder.resolve("local");
		try {
			GDSFileDownloader.main(new String[] {"127.0.0.1", port, local.toString(), "ECMWF_HR/TMP/850", "17112708.000"});
			// With a start name but no end name, nothing is written, not even the local folder.
			assertFalse(Files.exists(local));

			Path grids = local.resolve("ECMWF_HR/TMP/850");
			Files.createDirectories(grids);
			// This local file is inside the range and also served; the later assertion shows it
			// keeps its bytes {1, 2} instead of taking the served copy.
			Files.write(grids.resolve("17112708.048"), new byte[] {1, 2});
			// A doubled trailing separator on the local folder, and backslashes with a trailing
			// backslash on the remote path, must still lead to local/ECMWF_HR/TMP/850.
			GDSFileDownloader.main(new String[] {"127.0.0.1", port, local + File.separator + File.separator,
					"ECMWF_HR\\TMP\\850\\", "17112708.000", "17112708.999"});

			String[] names = grids.toFile().list();
			Arrays.sort(names);
			assertArrayEquals(new String[] {"17112708.024", "17112708.048"}, names);
			assertArrayEquals(Files.readAllBytes(served.resolve("ECMWF_HR/TMP/850/17112708.024")),
					Files.readAllBytes(grids.resolve("17112708.024")));
			assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(grids.resolve("17112708.048")));

			Path diamond = folder.resolve("diamond");
			GDSFileDownloader.main(new String[] {"127.0.0.1", port, diamond.toString(), "ECMWF_HR/TMP/850",
					"17112720.000", "17112720.999", "Diamond"});
			// Start and end are equal here; the single file found afterwards shows that a name
			// equal to both bounds is fetched.
			GDSFileDownloader.main(new String[] {"127.0.0.1", port, diamond.toString(), "SURFACE/PLOT_10MIN",
					"20171127080000.000", "20171127080000.000", "Diamond"});

			assertTrue(text(diamond.resolve("ECMWF_HR/TMP/850/17112720.024")).startsWith("diamond 4 ECMWF_HR_TMP_"));
			String station = text(diamond.resolve("SURFACE/PLOT_10MIN/20171127080000.000"));
			assertTrue(station.startsWith("diamond 1 "), station);
			assertEquals(5, station.split("\n").length);
			assertEquals(1, diamond.resolve("SURFACE/PLOT_10MIN").toFile().list().length);
		} finally {
			stub.stop();
		}
	}

	private static String text(Path file) throws Exception {
		// Decoded as GB2312, the charset the legacy text is read in throughout these tests.
		return new String(Files.readAllBytes(file), "GB2312");
	}
}

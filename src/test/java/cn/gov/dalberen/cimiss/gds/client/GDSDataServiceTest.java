package cn.gov.dalberen.cimiss.gds.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.gov.dalberen.cimiss.gds.stub.GDSServerStub;
import cn.gov.dalberen.cimiss.gds.stub.StubData;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GDSDataServiceTest {

	@TempDir
	Path folder;

	@Test
	public void getDataReportsServiceErrors() throws Exception {
		GDSServerStub stub = StubData.start(folder);
		try {
			GDSDataService dataService = new GDSDataService("127.0.0.1", stub.getPort());

			DataBlock.ByteArrayResult missing = dataService.getData("ECMWF_HR/TMP/850", "17010100.024");
			assertEquals(1, missing.getErrorCode());
			assertEquals("NotFoundException", missing.getErrorMessage());

			// no fileName: the service answers HTTP 400
			assertNull(dataService.getData("ECMWF_HR/TMP/850", ""));
		} finally {
			stub.stop();
		}
	}

	@Test
	public void writeByteArraySendsTheWholeTargetUrl() throws Exception {
		GDSServerStub stub = StubData.start(folder);
		try {
			GDSDataService dataService = new GDSDataService("127.0.0.1", stub.getPort());

			assertTrue(dataService.writeByteArray("NEW DIR/17112708.024&directory=x", new byte[] {7}));
			assertTrue(Files.exists(folder.resolve("NEW DIR/17112708.024&directory=x")));
		} finally {
			stub.stop();
		}
	}

	@Test
	public void closedPortGivesNull() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once gives a port that is very likely free, so
		// each call below meets a refused connection.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		GDSDataService dataService = new GDSDataService("127.0.0.1", port);

		assertNull(dataService.getLatestDataName("ECMWF_HR/TMP/850", "*.024"));
		assertNull(dataService.getData("ECMWF_HR/TMP/850", "17112708.024"));
		assertNull(dataService.getFileList("ECMWF_HR/TMP/850"));
		assertFalse(dataService.writeByteArray("ECMWF_HR/TMP/850/17112708.024", new byte[] {1}));
	}

	@Test
	public void sendHttpMessageRefusesEmptyInput() {
		// One call has an empty body and the other an empty URL; each must give false.
		assertFalse(GDSDataService.sendHttpMessage("http://127.0.0.1:1/DataService", new byte[0]));
		assertFalse(GDSDataService.sendHttpMessage("", new byte[] {1}));
	}
}

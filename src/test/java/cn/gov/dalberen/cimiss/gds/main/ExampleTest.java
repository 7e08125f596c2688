package cn.gov.dalberen.cimiss.gds.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.gov.dalberen.cimiss.gds.stub.GDSServerStub;
import cn.gov.dalberen.cimiss.gds.stub.StubData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExampleTest {

	@TempDir
	Path folder;

	@Test
	public void walksThroughEveryServiceCall() throws Exception {
		Path served = Files.createDirectory(folder.resolve("served"));
		GDSServerStub stub = StubData.start(served);
		// The local file copies a served grid under a new name; Example writes it back, as checked
		// at the end.
		byte[] image = Files.readAllBytes(served.resolve("ECMWF_HR/TMP/850/17112708.048"));
		Path localFile = folder.resolve("17112800.024");
		Files.write(localFile, image);

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream standardOut = System.out;
		// Output is captured as UTF-8 for the Chinese text, and System.out is restored in finally.
		System.setOut(new PrintStream(output, true, "UTF-8"));
		try {
			Example.main(new String[] {"127.0.0.1", String.valueOf(stub.getPort()), localFile.toString()});
		} finally {
			System.setOut(standardOut);
			stub.stop();
		}
		String printed = output.toString("UTF-8");

		assertTrue(printed.contains("最新时刻数据名称: 17112720.024"), printed);
		assertTrue(printed.contains("mdfs type = 4 modelName = ECMWF_HR element = TMP"), printed);
		assertTrue(printed.contains("最新时刻数据名称: 20171127081000.000"), printed);
		assertTrue(printed.contains("dataTime = 20171127081000 timezone = 8 站点数: 3"), printed);
		// The stub lists folders as D.
		assertTrue(printed.contains("500 -> D\n850 -> D"), printed);
		assertTrue(printed.contains("成功写入数据 ECMWF_HR/TMP/850/17112800.024"), printed);
		assertArrayEquals(image, Files.readAllBytes(served.resolve("ECMWF_HR/TMP/850/17112800.024")));
	}
}

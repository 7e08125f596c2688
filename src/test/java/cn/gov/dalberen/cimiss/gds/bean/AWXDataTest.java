/*
 * Builds small AWX images in a temporary folder and checks what AWXData.loadByteArray reads from
 * them: image size and corner coordinates from header shorts, and one value per pixel looked up in
 * the calibration table by color index. The two channels are built from the same bytes and differ
 * only in the short at offset 58, which selects a different table index rule for channel 4 than
 * for channel 1. The second test expects false, not an exception, for a truncated file and for a
 * missing one.
 */
package cn.gov.dalberen.cimiss.gds.bean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AWXDataTest {

	@TempDir
	Path folder;

	/**
	 * A 2 x 1 image: 104 header bytes, the 1024-entry calibration table, 3 filling bytes, then the
	 * color indexes 1 and 200.
	 */
	private String awxFile(short channel) throws Exception {
		// Little-endian, 2157 bytes in all; the two pixel bytes sit at 2155 and 2156, past 104 +
		// 2048 + 3.
		ByteBuffer buffer = ByteBuffer.allocate(104 + 2048 + 3 + 2).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(18, (short) 3);
		buffer.putShort(20, (short) 2);
		buffer.putShort(24, (short) 1);
		buffer.putShort(58, channel);
		// The shorts at 72 to 78 come back divided by 100: 4000 as maximum latitude 40, 2000 as
		// minimum latitude 20, 10000 and 13000 as longitudes 100 and 130.
		buffer.putShort(72, (short) 4000);
		buffer.putShort(74, (short) 2000);
		buffer.putShort(76, (short) 10000);
		buffer.putShort(78, (short) 13000);
		// Each pair is {table index, stored short} and is written at 104 + 2 * index; 33015 does
		// not fit a signed short and is stored as -32521.
		short[][] calibration = {{0, 20000}, {4, 27315}, {50, 25050}, {800, (short) 33015}};
		for (short[] entry : calibration) {
			buffer.putShort(104 + 2 * entry[0], entry[1]);
		}
		buffer.put(104 + 2048 + 3, (byte) 1);
		buffer.put(104 + 2048 + 4, (byte) 200);
		// The channel is part of the file name, so both channel files can sit in one test folder.
		Path file = folder.resolve("image" + channel + ".awx");
		Files.write(file, buffer.array());
		return file.toString();
	}

	@Test
	public void loadsImageFromFile() throws Exception {
		// Channel 1 traced: pixel 1 reads entry 4, which is 27315, giving 273.15; pixel 200 reads
		// entry 800, which is 33015 once read unsigned, giving 330.15.
		AWXData infrared = new AWXData();
		assertTrue(infrared.loadByteArray(awxFile((short) 1)));

		assertEquals(2, infrared.getImageWidth());
		assertEquals(1, infrared.getImageHeight());
		assertEquals(40f, infrared.getMaxLatitude());
		assertEquals(20f, infrared.getMinLatitude());
		assertEquals(100f, infrared.getMinLongitude());
		assertEquals(130f, infrared.getMaxLongitude());
		// index * 4 into the table; an entry above 32767 is read unsigned
		assertArrayEquals(new float[] {273.15f, 330.15f}, infrared.getDataArray());

		// channel 4 reads the table at index / 4
		AWXData channel4 = new AWXData();
		assertTrue(channel4.loadByteArray(awxFile((short) 4)));
		// Pixel 1 gives 1 / 4 = 0 and entry 20000, so 200; pixel 200 gives index 50 and entry
		// 25050, so 250.5.
		assertArrayEquals(new float[] {200f, 250.5f}, channel4.getDataArray());
	}

	@Test
	public void tooShortOrMissingFileIsRefused() throws Exception {
		Path shortFile = folder.resolve("short.awx");
		// 2151 bytes end one byte before the calibration table does at 104 + 2048 = 2152, so the
		// header is whole but the table and the pixels are not.
		Files.write(shortFile, Arrays.copyOf(Files.readAllBytes(Paths.get(awxFile((short) 1))), 2151));

		assertFalse(new AWXData().loadByteArray(shortFile.toString()));
		assertFalse(new AWXData().loadByteArray(folder.resolve("missing.awx").toString()));
	}
}

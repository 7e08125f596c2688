/*
 * Checks the two outputs of GridData: the binary form from toByteArray must load back through
 * loadByteArray into equal fields, and toByteArrayForLegacySystem must give an exact text layout,
 * decoded as GB2312. A shared helper fills every header field with fixed values, so the expected
 * text can be spelled out in full. The last test shortens or alters the binary form and expects
 * loadByteArray to return false each time.
 */
package cn.gov.dalberen.cimiss.gds.bean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class GridDataTest {

	/**
	 * Only type, data and angles vary between calls; every other value is fixed, and the Chinese
	 * description is why the legacy text is decoded with GB2312.
	 */
	private static GridData grid(short type, float[] data, float[] angles) {
		GridData grid = new GridData();
		grid.setType(type);
		grid.setFamilyName("ECMWF_HR");
		grid.setElement("TMP");
		grid.setDescription("温度");
		grid.setLevel(850);
		grid.setYear(2017);
		grid.setMonth(11);
		grid.setDay(27);
		grid.setHour(8);
		grid.setTimezone(0);
		grid.setPeriod(24);
		grid.setStartLongitude(110);
		grid.setEndLongitude(112.5f);
		grid.setLongitudeGridSpace(2.5f);
		grid.setLatitudeGridNumber(data.length);
		grid.setStartLatitude(40);
		grid.setEndLatitude(40);
		grid.setLatitudeGridSpace(-2.5f);
		grid.setLongitudeGridNumber(1);
		grid.setIsolineStartValue(-20);
		grid.setIsolineEndValue(20);
		grid.setIsolineSpace(4);
		grid.setEnsemble(true);
		grid.setPerturbationNumber((short) 3);
		grid.setEnsembleTotalNumber((short) 51);
		grid.setForecastPeriodUnit((short) 1);
		grid.setMinute((short) 30);
		grid.setSecond((short) 15);
		grid.setDataArray(data);
		grid.setAngleArray(angles);
		return grid;
	}

	@Test
	public void toByteArrayIsReadBackByLoadByteArray() throws Exception {
		// The scalar grid passes null angles, so after the round trip its angle array must still
		// be null for assertArrayEquals to pass.
		GridData[] written = {grid(GridData.SCALAR, new float[] {-6.5f, 1.25f}, null),
				grid(GridData.VECTOR, new float[] {10f, 4.5f}, new float[] {0f, 270f})};
		for (GridData grid : written) {
			GridData read = new GridData();
			assertTrue(read.loadByteArray(grid.toByteArray()));

			assertEquals(grid.getType(), read.getType());
			assertEquals("ECMWF_HR", read.getFamilyName());
			assertEquals("TMP", read.getElement());
			assertEquals("温度", read.getDescription());
			// toString prints every header field but the forecast unit, minute and second
			assertEquals(grid.toString(), read.toString());
			assertEquals(0, read.getTimezone());
			assertEquals(1, read.getForecastPeriodUnit());
			assertEquals(30, read.getMinute());
			assertEquals(15, read.getSecond());
			assertArrayEquals(grid.getDataArray(), read.getDataArray());
			assertArrayEquals(grid.getAngleArray(), read.getAngleArray());
		}
	}

	@Test
	public void legacyTextHasDiamondHeaderAndValues() throws Exception {
		String scalar = new String(grid(GridData.SCALAR, new float[] {-6.5f, 1.25f}, null)
				.toByteArrayForLegacySystem(), "GB2312");
		// Title line: diamond 4, then family, element, description and level joined by "_". Second
		// line: date, period, level, the spacings 2.5 and -2.5, the bounds, the counts 2 1,
		// isoline space 4, start -20 and end 20, then two zeros. Each value is printed with two
		// decimals and three spaces after it.
		assertEquals("diamond 4 ECMWF_HR_TMP_温度_850.0\n"
				+ "2017 11 27 8 24 850 2.5 -2.5 110 112.50 40 40 2 1 4 -20 20 0 0\n"
				+ "-6.50   1.25   ", scalar);

		// a vector grid gives every u value, then every v value
		String vector = new String(grid(GridData.VECTOR, new float[] {10f, 4.5f}, new float[] {0f, 90f})
				.toByteArrayForLegacySystem(), "GB2312");
		// A vector grid is diamond 11 instead of 4.
		assertTrue(vector.startsWith("diamond 11 ECMWF_HR_TMP_温度_850.0\n"), vector);
		// The vector header line stops after the counts 2 1, with no isoline values. Speed 10 at 0
		// degrees gives u 10.00 and v 0.00; speed 4.5 at 90 degrees gives u 0.00 and v 4.50, so
		// all u values are printed first, then all v values.
		assertTrue(vector.endsWith(" 2 1\n10.00   0.00   0.00   4.50   "), vector);
	}

	@Test
	public void loadByteArrayRefusesMalformedBytes() throws Exception {
		// A one-value scalar grid gives the shortest binary form to cut.
		byte[] bytes = grid(GridData.SCALAR, new float[] {1f}, null).toByteArray();
		GridData read = new GridData();

		// Both lengths are shorter than the full binary form, and each must give false rather than
		// an exception.
		assertFalse(read.loadByteArray(Arrays.copyOf(bytes, 277)));
		// a whole header whose grid values are cut off
		assertFalse(read.loadByteArray(Arrays.copyOf(bytes, 280)));

		byte[] noTag = bytes.clone();
		noTag[0] = 'x';
		// Changing only the first byte is enough to be refused.
		assertFalse(read.loadByteArray(noTag));

		byte[] station = bytes.clone();
		// Setting byte 4 to 1, with every other byte kept, must also be refused.
		station[4] = 1;
		assertFalse(read.loadByteArray(station));
	}
}

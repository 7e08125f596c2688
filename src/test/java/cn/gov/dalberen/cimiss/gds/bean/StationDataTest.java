/*
 * Checks StationData for one station, 54511, whose element ids map to string values: the binary
 * round trip, and the legacy diamond text of types 1, 2 and 3. Element types come from the static
 * GDSClientConfig.elementMap; init fills it before each test, and the round-trip test adds int,
 * long and string ids to it. The last test edits one byte of the category table and expects
 * loadByteArray to refuse the data.
 */
package cn.gov.dalberen.cimiss.gds.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.gov.dalberen.cimiss.gds.config.GDSClientConfig;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class StationDataTest {

	@BeforeEach
	public void loadConfig() {
		GDSClientConfig.init();
	}

	/**
	 * The helper puts ids 1 and 2, "116.47" and "39.8", into the caller's map itself, so every map
	 * passed in holds them too; in the legacy text they are printed right after the station id.
	 */
	private static StationData station(short type, Map<Integer, String> elements) {
		StationData station = new StationData();
		station.setType(type);
		station.setDescription("地面观测");
		station.setLevel(850);
		station.setLevelDescription("地面");
		station.setYear(2017);
		station.setMonth(11);
		station.setDay(27);
		station.setHour(8);
		station.setMinute(10);
		elements.put(1, "116.47");
		elements.put(2, "39.8");
		Map<Integer, Map<Integer, String>> stations = new HashMap<Integer, Map<Integer, String>>();
		stations.put(54511, elements);
		station.setStationDataMap(stations);
		return station;
	}

	@Test
	public void toByteArrayIsReadBackByLoadByteArray() throws Exception {
		// int, long and string types are not in the shipped config
		GDSClientConfig.elementMap.put((short) 5001, (short) 3);
		GDSClientConfig.elementMap.put((short) 5003, (short) 4);
		GDSClientConfig.elementMap.put((short) 5005, (short) 7);
		// 70000 does not fit in 16 bits and 1234567890123 does not fit in 32, so the int and long
		// types must keep both values whole; the empty string of 5007 must come back as an empty
		// string.
		Map<Integer, String> elements = new HashMap<Integer, String>();
		elements.put(601, "-1.5");
		elements.put(1601, "2");
		elements.put(5001, "70000");
		elements.put(5003, "1234567890123");
		elements.put(5005, "晴天");
		GDSClientConfig.elementMap.put((short) 5007, (short) 7);
		elements.put(5007, "");
		StationData written = station((short) 1, elements);
		// The copy is taken before 5009 is added, so the expected map holds ids 1, 2, 601, 1601,
		// 5001, 5003, 5005 and 5007.
		Map<Integer, String> expected = new HashMap<Integer, String>(elements);
		// an id without a configured type is left out, and is not counted among the elements
		elements.put(5009, "1");

		StationData read = new StationData();
		assertTrue(read.loadByteArray(written.toByteArray()));

		assertEquals(expected, read.getStationDataMap().get(54511));
		assertEquals(1, read.getStationDataMap().size());
		assertEquals(written.toString(), read.toString());
	}

	@Test
	public void legacyTextFollowsEachDiamondLayout() throws Exception {
		Map<Integer, String> elements = new HashMap<Integer, String>();
		elements.put(3, "31.3");
		elements.put(601, "-1.5");
		elements.put(1401, "10243");
		elements.put(1601, "2");

		// The title joins the description with the date and time down to seconds, 20171127081000.
		// In the station line, each element the layout wants but the map lacks prints as 9999, and
		// the 10243 of id 1401 appears as 1024.
		assertEquals("diamond 1 地面观测_20171127081000\n2017 11 27 8 1\n"
				+ "54511 116.47 39.8 31.3 1 1024 9999 9999 9999 9999 9999 9999 9999 9999 9999 9999 9999 9999 2 -1.5 9999 9999 9999 9999\n",
				text(station((short) 1, elements)));
		// Diamond 2 builds its title from UPPER_AIR and level 850 instead of the description, and
		// its date line also carries the level.
		assertEquals("diamond 2 UPPER_AIR_850_20171127081000\n2017 11 27 8 850 1\n"
				+ "54511 116.47 39.8 31.3 1 9999 -1.5 9999 9999 9999\n", text(station((short) 2, elements)));

		// diamond 3 keeps one element a station: the only odd id above 200 of a known type
		elements.remove(1401);
		elements.remove(1601);
		// With 1401 and 1601 gone, ids 1, 2, 3 and 601 remain, and the station line prints 116.47,
		// 39.8, 31.3 and -1.5 in that order.
		assertEquals("diamond 3 地面观测_20171127081000\n2017 11 27 8 850 0 0 0 0 1 1\n"
				+ "54511 116.47 39.8 31.3 -1.5\n", text(station((short) 3, elements)));
	}

	private static String text(StationData station) throws Exception {
		return new String(station.toByteArrayForLegacySystem(), "GB2312");
	}

	@Test
	public void loadByteArrayRefusesElementMissingFromCategoryTable() throws Exception {
		Map<Integer, String> elements = new HashMap<Integer, String>();
		elements.put(601, "-1.5");
		byte[] bytes = station((short) 1, elements).toByteArray();
		// the category table follows the 292-byte header and its 2-byte count: id 601 becomes 602
		assertEquals(601, (bytes[294] & 0xFF) | (bytes[295] << 8));
		bytes[294]++;

		assertFalse(new StationData().loadByteArray(bytes));
	}
}

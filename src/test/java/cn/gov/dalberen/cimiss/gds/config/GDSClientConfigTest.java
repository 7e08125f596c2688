/*
 * Checks that init fills the static elementMap from the shipped config, mapping id 1601 to type 2
 * and id 601 to type 5.
 */
package cn.gov.dalberen.cimiss.gds.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class GDSClientConfigTest {

	@Test
	public void initLoadsShippedElementTypes() {
		GDSClientConfig.init();

		assertEquals(Short.valueOf((short) 2), GDSClientConfig.elementMap.get((short) 1601));
		assertEquals(Short.valueOf((short) 5), GDSClientConfig.elementMap.get((short) 601));
	}
}

/*
 * Loads conf/ElementConfig.xml, resolved against the working directory, into the static elementMap
 * of element id to data type. Parsing uses a shared SAXBuilder with external entities and external
 * DTD loading turned off. elementMap stays null until init runs, and a file that cannot be read or
 * parsed is logged and leaves the map empty.
 */
package cn.gov.dalberen.cimiss.gds.config;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * 
 * <h3>配置解析</h3>
 */
public class GDSClientConfig {
	/**配置文件名称.*/
	public static final String ELEMENT_CONFIG_FILENAME = "conf/ElementConfig.xml";
	public static SAXBuilder builder = new SAXBuilder();
	/**
	 * 物理量配置列表
	 */
	public static Map<Short,Short> elementMap = null;
	
	static {
		// 禁止解析外部实体
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
	
	public static void init() {
		// A new map object replaces the old one, so references taken before init keep their
		// previous entries.
		elementMap = new HashMap<>();
		readElementConfig();
	}
	
	private static void readElementConfig(){
		String elementId = "";
		String elementDataType = "";
		
		if (elementMap == null) {
			elementMap = new HashMap<>();
		} else {
			elementMap.clear();
		}
		
		try {
			Document doc = builder.build(new File(ELEMENT_CONFIG_FILENAME));
			Element root = doc.getRootElement();
			java.util.List<Element> elementList = root.getChildren();
			for(Element category :elementList){
				elementId = category.getAttributeValue("elementId");
				elementDataType = category.getAttributeValue("elementDataType");
				
				// elementId="11" with elementDataType="4" maps 11 to 4, and a later duplicate id
				// overwrites it. A missing or non-numeric attribute makes parseShort throw
				// NumberFormatException, which is not caught here and keeps the entries already
				// added.
				elementMap.put(Short.parseShort(elementId),Short.parseShort(elementDataType));
			}
		} catch (JDOMException e) {
			System.err.println("读取物理量信息配置文件 " + ELEMENT_CONFIG_FILENAME + " 错误!");
		} catch (IOException e) {
			System.err.println("找不到物理量信息配置文件 "+ ELEMENT_CONFIG_FILENAME);
		}		
	}
}

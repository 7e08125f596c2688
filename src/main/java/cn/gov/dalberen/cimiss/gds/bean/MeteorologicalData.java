/*
 * Abstract base for meteorological data objects. It holds naming metadata (family name, storage
 * path, data name, original full path and timezone), and its setters normalize what they are
 * given. Subclasses supply the two byte serialization formats and clearing. Static helpers write a
 * byte array to a file and encode int, float, long and short values as little-endian bytes; they
 * use no instance state.
 */
package cn.gov.dalberen.cimiss.gds.bean;

import cn.gov.dalberen.cimiss.gds.util.StringUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public abstract class MeteorologicalData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/** 统计分类名称.*/
	protected String familyName;
	/** 数据存储路径.*/
	private String dataPath;
	/** 数据名称.*/
	private String dataName;
	private String originalAbsoluteDataName = "";
	/** 数据时区,默认是东8区.*/
	private int timezone;
	
	/**
	 * 将对象序列化成二进制数组
	 * @return byte[]
	 * @throws Exception
	 */
	public abstract byte[] toByteArray() throws Exception;
	/**
	 * 将对象序列化成二进制数组（兼容老的文件头的写法）
	 * @return byte[]
	 * @throws Exception
	 */
	public abstract byte[] toByteArrayForLegacySystem() throws Exception;
	
	public abstract void clear();

	/**
	 * Every text field starts as "" and timezone as 8, so getAbsoluteDataName on a fresh object
	 * returns "/".
	 */
	public MeteorologicalData() {
		familyName = "";
		this.dataPath = "";
		this.dataName = "";
		this.setTimezone(8);
	}

	/**
	 * @return 文件分类名称
	 */
	public String getFamilyName() {
		return familyName;
	}

	/**
	 * @param familyName 文件分类名称
	 */
	public void setFamilyName(String familyName) {
		if (familyName == null) {
			this.familyName = "";
			return;
		}
		// Each run of whitespace becomes one underscore, so "Surface  Temp Obs" becomes
		// "Surface_Temp_Obs".
		familyName = familyName.replaceAll("\\s+", "_");
 
		this.familyName = familyName;
	}

	/**
	 * @return 获取数据的存储路径
	 */
	public String getDataPath() {
		return dataPath;
	}

	/**
	 * @param dataPath 设置数据的存储路径
	 */
	public void setDataPath(String dataPath) {
		this.dataPath = StringUtil.normalizePath(dataPath);
	}

	/**
	 * @return 获取数据名称
	 */
	public String getDataName() {
		return dataName;
	}

	/**
	 * 设置数据名称
	 * @param dataName
	 */
	public void setDataName(String dataName) {
		if (dataName == null) {
			this.dataName = "";
			return;
		}
		dataName = dataName.replaceAll("\\s+", "_");

		this.dataName = dataName;
	}

	/**
	 * @return 返回原始的含路径的文件名
	 */
	public String getOriginalAbsoluteDataName(){
		return originalAbsoluteDataName;
	}
	
	/**
	 * @param primaryDataName 含路径的文件名
	 */
	public void setOriginalAbsoluteDataName(String primaryDataName) {
		if (primaryDataName == null) {
			this.originalAbsoluteDataName= "";
			return;
		}
		// Runs of backslashes first become one slash, then repeated slashes collapse, so a mixed
		// run such as "\/" ends as a single "/". Doing it in this order lets the second step merge
		// what the first produced.
		primaryDataName = primaryDataName.replaceAll("\\\\+", "/");
		primaryDataName = primaryDataName.replaceAll("/{2,}", "/");
		this.originalAbsoluteDataName= primaryDataName;
	}
	
	/**
	 * @return 获取含路径的文件名
	 */
	public String getAbsoluteDataName() {
		// Always joins with one "/", so an empty path and the name "a" give "/a".
		return getDataPath() + "/" + getDataName();
	}

	/**
	 * @return 获取数据所在时区，北京时间为8
	 */
	public int getTimezone() {
		return timezone;
	}

	/**
	 * 设置数据所在时区，北京时间为8
	 * @param timezone 时区
	 */
	public void setTimezone(int timezone) {
		this.timezone = timezone;
	}
	
	/********************************************************************************************************************
	 * 将二进制数组写入文件.
	 * 
	 * @param byteStream
	 *            写入的二进制数组
	 * @param strPathandName
	 *            写入的路径和文件名
	 * @return 写入成功返回true
	 * @throws IOException 文件路径不对
	 */
	public boolean writeByteArrayToFile(byte[] byteStream, String strPathandName) throws IOException {
		// An existing file is overwritten; the stream is closed even if write throws.
		try (FileOutputStream fout = new FileOutputStream(strPathandName)) { // 写入文件
			fout.write(byteStream);
		}
		// Returns true whenever no exception escapes; failure is reported only through
		// IOException.
		return true;
	}
	
	public static byte[] toLittleEndian(int value) {
		// Lowest byte first: 0x12345678 gives 78 56 34 12.
		byte[] buf = new byte[4];
		buf[0] = (byte) (value & 0xFF);
		buf[1] = (byte) ((value >> 8) & 0xFF);
		buf[2] = (byte) ((value >> 16) & 0xFF);
		buf[3] = (byte) ((value >> 24) & 0xFF);
		return buf;
	}
	
	public static byte[] toLittleEndian(float value) {
		// Encodes the raw IEEE 754 bits with no NaN canonicalizing, so 1.0f (bits 0x3F800000)
		// gives 00 00 80 3F.
		return toLittleEndian(Float.floatToRawIntBits(value));
	}
	
	/**
	 * Eight bytes, lowest first.
	 */
	public static byte[] toLittleEndian(long value) {
		byte[] buf = new byte[8];
		for (int i = 0; i < 8; i++) {
			buf[i] = (byte) ((value >> (8 * i)) & 0xFF);
		}
		return buf;
	}
	
	public static byte[] toLittleEndian(short value) {
		// The short is sign-extended to int before shifting, and masking keeps only its two bytes,
		// so -2 gives FE FF.
		byte[] buf = new byte[2];
		buf[0] = (byte) (value & 0xFF);
		buf[1] = (byte) ((value >> 8) & 0xFF);
		return buf;
	}
}

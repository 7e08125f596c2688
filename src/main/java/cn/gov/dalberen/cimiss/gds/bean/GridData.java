/*
 * Holds one latitude–longitude grid of scalar values, or of wind speeds plus direction angles when
 * the type is 11, together with model, element, level, time and grid-geometry metadata.
 * loadByteArray fills the fields from a little-endian buffer that starts with "mdfs", continues
 * with a fixed 278-byte header and ends with one or two float arrays of latitudeGridNumber ×
 * longitudeGridNumber values. toByteArray writes the same fields back in the same order.
 * toByteArrayForLegacySystem instead produces a GB2312 text form headed "diamond", turning wind
 * into u and v components, and toString gives a readable summary.
 */
package cn.gov.dalberen.cimiss.gds.bean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;

/**
 * 以grid经纬度等间隔网格表示的矢量或标量等值线图，或者经纬度等间隔风场图。<br>
 */
public class GridData extends MeteorologicalData implements Serializable {

	/**
	 * 模式名（如ECMWF）所占字节数。
	 */
	private static final int MODEL_NAME_LENGTH = 20;
	/**
	 * 要素名（如t2m）所占字节数。
	 */
	private static final int ELEMENT_LENGTH = 50;
	/**
	 * 要素描述（如地面以上2米温度）所占字节数。
	 */
	private static final int DESCRIPTION_LENGTH = 30;
	/**
	 * 标量等值线图。
	 */
	public static final short SCALAR = 4;
	/**
	 * 风场图。
	 */
	public static final short VECTOR = 11;
	/**
	 * 将数据解析成GBK字节流时使用的字符集。
	 */
	private static final String CHARSET_NAME = "GB2312";
	/**
	 * 是否为集合预报数据
	 */
	private boolean isEnsemble = false;
	/**
	 * 标志名称
	 */
	private static final String DISCRIMINATOR = "mdfs";

	/**
	 * 等值线类型
	 */
	private short type = SCALAR;
	/**
	 * 等值线要素（如 var2m_t_2）
	 */
	private String element = "";
	/**
	 * 要素描述（如地面以上2米温度）
	 */
	private String description = "";
	/**
	 * 层次（气压层次，离平面的高度）
	 */
	private float level = 0;
	/**
	 * 世界协调时标识的年月日时。
	 */
	private int year, month, day, hour;

	/**
	 * 预报时效
	 */
	private int period;
	/**
	 * 开始经度
	 */
	private float startLongitude;
	/**
	 * 终止经度
	 */
	private float endLongitude;
	/**
	 * 经向格距 单位：算数比例
	 */
	private float longitudeGridSpace;
	/**
	 * 纬向格点数
	 */
	private int latitudeGridNumber;
	/**
	 * 开始纬度
	 */
	private float startLatitude;
	/**
	 * 终止纬度
	 */
	private float endLatitude;
	/**
	 * 纬向格距 单位：算数比例
	 */
	private float latitudeGridSpace;
	/**
	 * 经向格点数
	 */
	private int longitudeGridNumber;
	/**
	 * 等值线开始值
	 */
	private float isolineStartValue;
	/**
	 * 等值线结束值
	 */
	private float isolineEndValue;
	/**
	 * 等值线间隔值
	 */
	private float isolineSpace;
	/**
	 * 扰动编号
	 */
	private short perturbationNumber = 0;
	/**
	 * 扰动总数
	 */
	private short ensembleTotalNumber = 0;
	/**
	 * 时效单位
	 */
	private short forecastPeriodUnit = 0;
	/**
	 * 时效时间分钟
	 */
	private short minute = 0;
	/**
	 * 时效时间秒
	 */
	private short second = 0;
	/**
	 * 等值线数据。按纬度从北到南，经度从西到东的顺序存放
	 */
	private float[] dataArray;
	/**
	 * 这个属性仅对风场有效。按纬度从北到南，经度从西到东的顺序存放与东的夹角
	 */
	private float[] angleArray;

	/**
	 * 复制等值线数据。<BR>
	 */
	@Override
	public GridData clone() {

		// A fresh instance is built here rather than through super.clone(), so the five inherited
		// properties are carried over one by one through their getters and setters.
		GridData result = new GridData();

		result.setFamilyName(this.getFamilyName());
		result.setDataPath(this.getDataPath());
		result.setDataName(this.getDataName());
		result.setTimezone(this.getTimezone());

		result.setOriginalAbsoluteDataName(this
				.getOriginalAbsoluteDataName());

		// The flag is copied as it stands rather than recomputed from the perturbation fields, so
		// a value set by setEnsemble survives the copy.
		result.isEnsemble = isEnsemble;
		result.type = this.type;

		result.element = this.element;
		result.description = this.description;
		result.level = this.level;

		result.year = this.year;
		result.month = this.month;
		result.day = this.day;
		result.hour = this.hour;

		result.period = this.period;

		result.startLongitude = this.startLongitude;
		result.endLongitude = this.endLongitude;
		result.longitudeGridSpace = this.longitudeGridSpace;
		result.latitudeGridNumber = this.latitudeGridNumber;

		result.startLatitude = this.startLatitude;
		result.endLatitude = this.endLatitude;
		result.latitudeGridSpace = this.latitudeGridSpace;
		result.longitudeGridNumber = this.longitudeGridNumber;

		result.isolineStartValue = this.isolineStartValue;
		result.isolineEndValue = this.isolineEndValue;
		result.isolineSpace = this.isolineSpace;

		// 扰动
		result.perturbationNumber = this.perturbationNumber;
		result.ensembleTotalNumber = this.ensembleTotalNumber;
		// 预报时效单位
		result.forecastPeriodUnit = this.forecastPeriodUnit;
		// 时效时间分钟
		result.minute = this.minute;
		result.second = this.second;

		// 数据数组为浅拷贝
		result.dataArray = this.dataArray;
		// Because both arrays are shared, writing an element through either instance changes the
		// other.
		result.angleArray = this.angleArray;

		return result;
	}

	@Override
	public void clear() {
		// Only this instance's references are dropped; a clone made earlier keeps the arrays.
		dataArray = null;
		angleArray = null;
	}

	/**
	 * 等值线类型
	 * 
	 * @return 等值线类型。返回4表示标量等值线图，返回11表示矢量等值线图。
	 */
	public short getType() {
		return type;
	}

	/**
	 * 等值线类型
	 * 
	 * @param value
	 *            等值线类型。4表示标量等值线图，11表示矢量等值线图。 其它值表示默认的标量等值线图
	 */
	public void setType(short value) {
		// Any value other than 4 or 11 falls back to 4, e.g. setType((short) 7) stores 4.
		type = value == SCALAR || value == VECTOR ? value : SCALAR;
	}

	/**
	 * 等值线要素名
	 * 
	 * @return 等值线要素名
	 */
	public String getElement() {
		return element;
	}

	/**
	 * 等值线要素名
	 * 
	 * @param name
	 *            等值线要素名
	 */
	public void setElement(String name) {

		// A null name becomes the empty string, so getElement returns non-null after this call.
		if (name == null) {
			this.element = "";
			return;
		}

		// 将name中的空白替换为下划线
		String noSpaceName = name.replaceAll("\\s+", "_");
		// Runs of whitespace collapse to a single underscore, e.g. "2m  temp\t" becomes
		// "2m_temp_".
		this.element = noSpaceName;

	}

	/**
	 * 获取要素描述
	 * 
	 * @return 要素描述
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 设置要素描述
	 * 
	 * @param name
	 *            要素描述。
	 */
	public void setDescription(String name) {

		if (name == null) {
			this.description = "";
			return;
		}

		String noSpaceDescription = name.replaceAll("\\s+", "_");// 空白替换为下划线

		this.description = noSpaceDescription;

	}

	/**
	 * 获取层次
	 * 
	 * @return 层次
	 */
	public float getLevel() {
		return level;
	}

	/**
	 * 设置层次
	 * 
	 * @param value
	 *            层次
	 */
	public void setLevel(float value) {
		this.level = value;
	}

	/**
	 * 获取世界协调时标识的年
	 * 
	 * @return 世界协调时标识的年
	 */
	public int getYear() {
		return year;
	}

	/**
	 * 设置世界协调时标识的年
	 * 
	 * @param value
	 *            世界协调时标识的年
	 */
	public void setYear(int value) {
		this.year = value;
	}

	/**
	 * 获取世界协调时标识的月
	 * 
	 * @return 世界协调时标识的月
	 */
	public int getMonth() {
		return month;
	}

	/**
	 * 设置世界协调时标识的月
	 * 
	 * @param value
	 *            世界协调时标识的月
	 */
	public void setMonth(int value) {
		this.month = value;
	}

	/**
	 * 获取世界协调时标识的日
	 * 
	 * @return 世界协调时标识的日
	 */
	public int getDay() {
		return day;
	}

	/**
	 * 设置世界协调时标识的日
	 * 
	 * @param value
	 *            世界协调时标识的日
	 */
	public void setDay(int value) {
		this.day = value;
	}

	/**
	 * 获取世界协调时标识的小时
	 * 
	 * @return 世界协调时标识的小时
	 */
	public int getHour() {
		return hour;
	}

	/**
	 * 设置世界协调时标识的小时
	 * 
	 * @param value
	 *            世界协调时标识的小时
	 */
	public void setHour(int value) {
		this.hour = value;
	}

	/**
	 * 预报时效
	 * 
	 * @return 预报时效
	 */
	public int getPeriod() {
		return period;
	}

	/**
	 * 预报时效
	 * 
	 * @param value
	 *            预报时效
	 */
	public void setPeriod(int value) {
		this.period = value;
	}

	/**
	 * 获取开始经度
	 * 
	 * @return 开始经度
	 */
	public float getStartLongitude() {
		return startLongitude;
	}

	/**
	 * 设置开始经度
	 * 
	 * @param value
	 *            开始经度
	 */
	public void setStartLongitude(float value) {
		this.startLongitude = value;
	}

	/**
	 * 获取终止经度
	 * 
	 * @return 终止经度
	 */
	public float getEndLongitude() {
		return endLongitude;
	}

	/**
	 * 设置终止经度
	 * 
	 * @param value
	 *            终止经度
	 */
	public void setEndLongitude(float value) {
		this.endLongitude = value;
	}

	/**
	 * 获取经向格距
	 * 
	 * @return 经向格距
	 */
	public float getLongitudeGridSpace() {
		return longitudeGridSpace;
	}

	/**
	 * 设置经向格距
	 * 
	 * @param value
	 *            经向格距 单位：算数比例
	 */
	public void setLongitudeGridSpace(float value) {
		this.longitudeGridSpace = value;
	}

	/**
	 * 纬向格点数
	 * 
	 * @return 纬向格点数
	 */
	public int getLatitudeGridNumber() {
		return latitudeGridNumber;
	}

	/**
	 * 纬向格点数
	 * 
	 * @param value
	 *            纬向格点数
	 */
	public void setLatitudeGridNumber(int value) {
		this.latitudeGridNumber = value;
	}

	/**
	 * 获取开始纬度
	 * 
	 * @return 开始纬度
	 */
	public float getStartLatitude() {
		return startLatitude;
	}

	/**
	 * 设置开始纬度
	 * 
	 * @param value
	 *            开始纬度
	 */
	public void setStartLatitude(float value) {
		this.startLatitude = value;
	}

	/**
	 * 获取终止纬度
	 * 
	 * @return 终止纬度
	 */
	public float getEndLatitude() {
		return endLatitude;
	}

	/**
	 * 设置终止纬度
	 * 
	 * @param value
	 *            终止纬度
	 */
	public void setEndLatitude(float value) {
		this.endLatitude = value;
	}

	/**
	 * 获取纬向格距
	 * 
	 * @return 纬向格距
	 */
	public float getLatitudeGridSpace() {
		return latitudeGridSpace;
	}

	/**
	 * 设置纬向格距
	 * 
	 * @param value
	 *            纬向格距 单位：算数比例
	 */
	public void setLatitudeGridSpace(float value) {
		this.latitudeGridSpace = value;
	}

	/**
	 * 获取经向格点数
	 * 
	 * @return 经向格点数
	 */
	public int getLongitudeGridNumber() {
		return longitudeGridNumber;
	}

	/**
	 * 设置经向格点数
	 * 
	 * @param value
	 *            经向格点数
	 */
	public void setLongitudeGridNumber(int value) {
		this.longitudeGridNumber = value;
	}

	/**
	 * 获取等值线开始值
	 * 
	 * @return 等值线开始值
	 */
	public float getIsolineStartValue() {
		return isolineStartValue;
	}

	/**
	 * 设置等值线开始值
	 * 
	 * @param value
	 *            等值线开始值
	 */
	public void setIsolineStartValue(float value) {
		this.isolineStartValue = value;
	}

	/**
	 * 获取等值线结束值
	 * 
	 * @return 等值线结束值
	 */
	public float getIsolineEndValue() {
		return isolineEndValue;
	}

	/**
	 * 设置等值线结束值
	 * 
	 * @param value
	 *            等值线结束值
	 */
	public void setIsolineEndValue(float value) {
		this.isolineEndValue = value;
	}

	/**
	 * 获取等值线间隔值
	 * 
	 * @return 等值线间隔值
	 */
	public float getIsolineSpace() {
		return isolineSpace;
	}

	/**
	 * 设置等值线间隔值
	 * 
	 * @param value
	 *            等值线间隔值
	 */
	public void setIsolineSpace(float value) {
		this.isolineSpace = value;
	}

	/**
	 * 获取等值线数据, length = latitudeGridNumber * longitudeGridNumber<BR>
	 * 按纬度从北到南，经度从西到东的顺序存放
	 * 
	 * @return 等值线数据
	 */
	public float[] getDataArray() {
		return dataArray;
	}

	/**
	 * 设置等值线数据
	 * 
	 * @param array
	 *            等值线数据, length = latitudeGridNumber * longitudeGridNumber<BR>
	 *            按纬度从北到南，经度从西到东的顺序存放
	 */
	public void setDataArray(float[] array) {
		// The caller's array is stored as is, and its length is not compared with the grid counts;
		// toByteArray writes whatever length it holds.
		this.dataArray = array;
	}

	/**
	 * 获取风场与东方向的夹角 length = latitudeGridNumber *
	 * longitudeGridNumber。<BR>
	 * 等值线类型为矢量时该属性才有效<BR>
	 * 按纬度从北到南，经度从西到东的顺序存放
	 * 
	 * @return 风场与东方向的夹角
	 */
	public float[] getAngleArray() {
		return angleArray;
	}

	/**
	 * 设置风场与东方向的夹角, length = latitudeGridNumber * longitudeGridNumber<BR>
	 * 等值线类型为矢量时该属性才有效<BR>
	 * 按纬度从北到南，经度从西到东的顺序存放
	 * 
	 * @param array
	 *            风场与东方向的夹角
	 */
	public void setAngleArray(float[] array) {
		this.angleArray = array;
	}

	/**
	 * loadByteArray derives this flag from perturbationNumber and ensembleTotalNumber, but the
	 * setters for those two fields leave it unchanged.
	 */
	public boolean isEnsemble() {
		return isEnsemble;
	}

	public void setEnsemble(boolean isEnsemble) {
		this.isEnsemble = isEnsemble;
	}

	public short getPerturbationNumber() {
		return perturbationNumber;
	}

	/**
	 * 扰动编号
	 * 
	 * @param perturbationNumber
	 *            扰动编号
	 */
	public void setPerturbationNumber(short perturbationNumber) {
		this.perturbationNumber = perturbationNumber;
	}
	/**
	 * 扰动总数
	 * 
	 * @return count
	 */
	public short getEnsembleTotalNumber() {
		return ensembleTotalNumber;
	}

	public void setEnsembleTotalNumber(short number) {
		this.ensembleTotalNumber = number;
	}

	/**
	 * 获取预报时效单位
	 * 
	 * @return forecastPeriodUnit
	 */
	public short getForecastPeriodUnit() {
		return forecastPeriodUnit;
	}

	public void setForecastPeriodUnit(short forecastPeriodUnit) {
		this.forecastPeriodUnit = forecastPeriodUnit;
	}

	public short getMinute() {
		return minute;
	}

	public void setMinute(short minute) {
		this.minute = minute;
	}

	public short getSecond() {
		return second;
	}

	public void setSecond(short second) {
		this.second = second;
	}

	/**
	 * 将格式化的字节数组转换为GridData类型的实例<BR>
	 * 
	 * @param dataBytes
	 *            格式化的字节数据
	 * @return 成功解析返回true，否则返回false
	 */
	public boolean loadByteArray(byte[] dataBytes) {

		// The 278-byte minimum is the whole header: 4 magic bytes, a 2-byte type, 100 bytes of
		// names, 72 bytes of level, time and grid fields, 10 bytes of shorts and the 90-byte
		// extension. With it, no header read below can underflow.
		int index = 0;

		// 至少要保证有文件头
		if (dataBytes == null || dataBytes.length < 278) {
			System.err.println("数据字节数不合要求");
			return false;
		}

		// The magic bytes are compared as ASCII characters, and toByteArray writes the same four
		// characters through DISCRIMINATOR.
		if (!(dataBytes[index] == 'm' && dataBytes[index + 1] == 'd'
				&& dataBytes[index + 2] == 'f' && dataBytes[index + 3] == 's')) {

			System.err.println("尝试读取不以mdfs开头的字节数据");
			return false;

		}

		index += 4;

		// 使用小头序的ByteBuffer
		ByteBuffer byteBuffer = ByteBuffer.wrap(dataBytes, index,
				dataBytes.length - index);
		// The buffer's position starts at offset 4, so the first getShort reads the type right
		// after the magic bytes, and every number from here on is read little-endian.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// 数据来自内存，所以数据源路径和数据名都为空
		setDataPath("");
		setDataName("");
		setOriginalAbsoluteDataName("");

		// 等值线类型
		type = byteBuffer.getShort();

		// Fields already assigned, including the emptied path names and the raw type, keep their
		// new values when this returns false; the same holds for every later failure.
		if (type != SCALAR && type != VECTOR) {
			System.err.println("遇到非法类型: " + type);
			return false;
		}

		try {
			// 模式名
			byte[] modelNameByteArray = new byte[MODEL_NAME_LENGTH];
			byteBuffer.get(modelNameByteArray, 0, MODEL_NAME_LENGTH);
			// trim() also removes the zero padding written by writeFixedLength, since it strips
			// every char up to U+0020.
			String modelName = new String(modelNameByteArray, CHARSET_NAME)
					.trim();
			// The trimmed model name goes through the inherited setter, and toByteArray writes
			// getFamilyName() back into the same 20-byte slot.
			setFamilyName(modelName);
			
			// 等值线要素
			byte[] elementByteArray = new byte[ELEMENT_LENGTH];
			byteBuffer.get(elementByteArray, 0, ELEMENT_LENGTH);
			// The text is assigned directly, so unlike with setElement the loaded text keeps any
			// inner spaces.
			this.element = new String(elementByteArray, CHARSET_NAME).trim();

			// 要素描述
			byte[] descriptionByteArray = new byte[DESCRIPTION_LENGTH];
			byteBuffer.get(descriptionByteArray, 0, DESCRIPTION_LENGTH);
			this.description = new String(descriptionByteArray, CHARSET_NAME)
					.trim();
		} catch (UnsupportedEncodingException e) {
			System.err.println("将GBK字节转换为Unicode时出错");
			return false;
		}

		// 层次
		level = byteBuffer.getFloat();

		// 年月日时
		year = byteBuffer.getInt();
		month = byteBuffer.getInt();
		day = byteBuffer.getInt();
		hour = byteBuffer.getInt();
		// 时区
		setTimezone(byteBuffer.getInt());

		// 预报时效
		period = byteBuffer.getInt();

		// 网格划分等信息
		startLongitude = byteBuffer.getFloat(); // 开始经度
		endLongitude = byteBuffer.getFloat(); // 终止经度
		longitudeGridSpace = byteBuffer.getFloat(); // 经向格距

		latitudeGridNumber = byteBuffer.getInt(); // 纬向格点数

		startLatitude = byteBuffer.getFloat(); // 开始纬度
		endLatitude = byteBuffer.getFloat(); // 终止纬度
		latitudeGridSpace = byteBuffer.getFloat(); // 纬向格距

		longitudeGridNumber = byteBuffer.getInt(); // 经向格点数

		// 等值线信息
		isolineStartValue = byteBuffer.getFloat(); // 等值线开始值
		isolineEndValue = byteBuffer.getFloat(); // 等值线结束值
		isolineSpace = byteBuffer.getFloat(); // 等值线间隔值
		// 扰动
		perturbationNumber = byteBuffer.getShort(); // 扰动索引值
		// 扰动
		ensembleTotalNumber = byteBuffer.getShort(); // 扰动总数
		// Any non-zero perturbation number or total marks the grid as ensemble, e.g. 0 and 20
		// gives true, and only 0 and 0 gives false.
		if (ensembleTotalNumber == 0 && perturbationNumber == 0) {
			isEnsemble = false;
		} else
			isEnsemble = true;
		// 预报时效单位
		forecastPeriodUnit = byteBuffer.getShort();
		// 时效时间分钟
		minute = byteBuffer.getShort();
		second = byteBuffer.getShort();

		// 跳过90个字节的扩展区
		byte[] extentByteArray = new byte[90];
		// These bytes are read only to advance 90 bytes and their contents are discarded;
		// toByteArray writes zeros in their place.
		byteBuffer.get(extentByteArray, 0, 90);

		// The multiplication is done in long so that a large product such as 100000 × 100000 does
		// not wrap into a small or negative int before the checks.
		long gridCount = (long) latitudeGridNumber * longitudeGridNumber;
		if (gridCount <= 0) {
			System.err.println("非法纬向格点数或经向格点数, latitudeGridNumber = "
					+ latitudeGridNumber + " longitudeGridNumber = "
					+ longitudeGridNumber);
			return false;
		}

		long arrayCount = type == VECTOR ? 2 : 1;
		// Each value is a 4-byte float and vector grids carry a second array, e.g. a 181 × 360
		// vector grid needs 65160 × 4 × 2 = 521280 bytes after the header. Any bytes beyond that
		// are ignored.
		if (gridCount * 4L * arrayCount > byteBuffer.remaining()) {
			System.err.println("格点数据字节数不足, latitudeGridNumber = "
					+ latitudeGridNumber + " longitudeGridNumber = "
					+ longitudeGridNumber);
			return false;
		}

		// The narrowing loses nothing here, because gridCount × 4 is at most remaining(), which is
		// an int.
		int gridSize = (int) gridCount;

		// 数据数组
		dataArray = new float[gridSize];

		for (int j = 0; j < gridSize; j++) {
			dataArray[j] = byteBuffer.getFloat();
		}

		// angleArray is replaced only for vector grids, so a scalar load leaves any earlier
		// angleArray in place.
		if (type == VECTOR) {

			angleArray = new float[gridSize];

			for (int j = 0; j < gridSize; j++) {
				angleArray[j] = byteBuffer.getFloat();
			}

			return true;
		}

		return true;

	}

	/**
	 * 按mdfs格式将格点数据序列化为小头序的字节数组, 即loadByteArray读取的格式<BR>
	 * 
	 * @return mdfs格式的字节数组
	 */
	@Override
	public byte[] toByteArray() throws Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// DISCRIMINATOR is plain ASCII, so its GB2312 encoding is exactly the four bytes
		// loadByteArray checks.
		out.write(DISCRIMINATOR.getBytes(CHARSET_NAME));
		// Fields follow the read order of loadByteArray one for one; adding, removing or
		// reordering one here without the same change there breaks the round trip.
		out.write(toLittleEndian(type));

		// 模式名、等值线要素、要素描述, 定长并以0补齐
		writeFixedLength(out, getFamilyName(), MODEL_NAME_LENGTH);
		writeFixedLength(out, element, ELEMENT_LENGTH);
		writeFixedLength(out, description, DESCRIPTION_LENGTH);

		out.write(toLittleEndian(level));
		out.write(toLittleEndian(year));
		out.write(toLittleEndian(month));
		out.write(toLittleEndian(day));
		out.write(toLittleEndian(hour));
		out.write(toLittleEndian(getTimezone()));
		out.write(toLittleEndian(period));

		out.write(toLittleEndian(startLongitude));
		out.write(toLittleEndian(endLongitude));
		out.write(toLittleEndian(longitudeGridSpace));
		out.write(toLittleEndian(latitudeGridNumber));

		out.write(toLittleEndian(startLatitude));
		out.write(toLittleEndian(endLatitude));
		out.write(toLittleEndian(latitudeGridSpace));
		out.write(toLittleEndian(longitudeGridNumber));

		out.write(toLittleEndian(isolineStartValue));
		out.write(toLittleEndian(isolineEndValue));
		out.write(toLittleEndian(isolineSpace));

		out.write(toLittleEndian(perturbationNumber));
		out.write(toLittleEndian(ensembleTotalNumber));
		out.write(toLittleEndian(forecastPeriodUnit));
		out.write(toLittleEndian(minute));
		out.write(toLittleEndian(second));

		// 90个字节的扩展区
		out.write(new byte[90]);

		// angleArray is written only for vector grids, matching the second array loadByteArray
		// reads when the type is 11; a null array adds no bytes.
		writeFloatArray(out, dataArray);
		if (type == VECTOR) {
			writeFloatArray(out, angleArray);
		}

		return out.toByteArray();
	}

	/**
	 * 写入定长的GB2312文本: 最多length-1个字节, 其余以0补齐
	 */
	private static void writeFixedLength(ByteArrayOutputStream out,
			String text, int length) throws UnsupportedEncodingException {
		byte[] textByteArray = text.getBytes(CHARSET_NAME);
		// At most length - 1 text bytes are kept and the padding makes the total exactly length,
		// e.g. a 5-byte name in 20 bytes gives 5 text bytes and 15 zeros, and a 25-byte text gives
		// 19 and 1.
		int textLength = Math.min(textByteArray.length, length - 1);
		out.write(textByteArray, 0, textLength);
		out.write(new byte[length - textLength], 0, length - textLength);
	}

	private static void writeFloatArray(ByteArrayOutputStream out,
			float[] array) throws IOException {
		if (array == null) {
			return;
		}
		for (float value : array) {
			out.write(toLittleEndian(value));
		}
	}

	@Override
	public byte[] toByteArrayForLegacySystem() throws Exception {

		// The whole text is built first and encoded once to GB2312 at the end.
		StringBuffer buffer = new StringBuffer();
		DecimalFormat twoDigit = new DecimalFormat("0.00");

		byte[] resultByteArray = null;

		// The first line is "diamond", the type, then model_element_description_level with the
		// level as a float, e.g. "diamond 4 m_t_d_850.0".
		buffer.append("diamond");
		buffer.append(" ");
		buffer.append(getType()); // 常值4,配方场标志为11
		buffer.append(" ");

		// 模式名_要素名_要素描述_层次值
		buffer.append(getFamilyName() + "_" + getElement() + "_"
				+ getDescription() + "_" + getLevel() + "\n");

		buffer.append(getYear()); // 年
		buffer.append(" ");
		buffer.append(getMonth()); // 月
		buffer.append(" ");
		buffer.append(getDay()); // 日
		buffer.append(" ");
		buffer.append(getHour()); // 时
		buffer.append(" ");
		buffer.append(getPeriod()); // 时效
		buffer.append(" ");

		// 将层次取整数输出
		buffer.append(Math.round(getLevel()));
		buffer.append(" ");

		// 经向格距
		buffer.append(getLongitudeGridSpace());
		buffer.append(" ");

		// 纬向格距
		buffer.append(getLatitudeGridSpace());
		buffer.append(" ");

		// 起始经度
		buffer.append(getFloatString(getStartLongitude()));
		buffer.append(" ");

		// 终止经度
		buffer.append(getFloatString(getEndLongitude()));
		buffer.append(" ");

		// 起始纬度
		buffer.append(getFloatString(getStartLatitude()));
		buffer.append(" ");

		// 终止纬度
		buffer.append(getFloatString(getEndLatitude()));
		buffer.append(" ");

		// 纬向格点数
		buffer.append(getLatitudeGridNumber());
		buffer.append(" ");

		// 经向格点数
		buffer.append(getLongitudeGridNumber());

		// 标量等值线，即属性4
		if (getType() == SCALAR) {
			buffer.append(" ");
			// 等值线间隔
			buffer.append(getFloatString(getIsolineSpace()));
			buffer.append(" ");

			// 最小等值线
			buffer.append(getFloatString(getIsolineStartValue()));
			buffer.append(" ");

			// 最大等值线
			buffer.append(getFloatString(getIsolineEndValue()));
			buffer.append(" ");

			buffer.append(0);
			buffer.append(" ");

			buffer.append(0);

		}

		buffer.append("\n");

		// Values use two decimals with three spaces after each and a newline after every tenth, so
		// 25 values give lines of 10, 10 and 5, with no newline after the last partial line.
		if (getDataArray() != null && getType() == SCALAR) {// 标量等值线
			for (int i = 0; i < getDataArray().length; i++) {
				buffer.append(twoDigit.format(dataArray[i]));
				buffer.append("   ");

				// 每10个值换一行
				if ((i + 1) % 10 == 0) {
					buffer.append("\n");
				}
			}
		} else if (dataArray != null && angleArray != null
				&& dataArray.length == angleArray.length && getType() == VECTOR) { // 矢量等值线
			// Vector data is written only when both arrays exist with equal lengths. Speed and
			// angle in degrees become u = speed × cos and v = speed × sin, with all u values
			// before all v values, e.g. speed 10 at 90° gives u 0.00 and v 10.00.
			for (int i = 0; i < angleArray.length; i++) {

				// 计算u分量
				buffer.append(
						twoDigit.format(dataArray[i]
								* Math.cos(angleArray[i] * Math.PI / 180)))
						.append("   ");

				// 每10个值换一行
				if ((i + 1) % 10 == 0) {
					buffer.append("\n");
				}
			}
			for (int i = 0; i < angleArray.length; i++) {

				// 计算v分量
				buffer.append(
						twoDigit.format(dataArray[i]
								* Math.sin(angleArray[i] * Math.PI / 180)))
						.append("   ");

				// 每10个值换一行
				if ((i + 1) % 10 == 0) {
					buffer.append("\n");
				}
			}
		}

		try {
			resultByteArray = buffer.toString().getBytes(CHARSET_NAME);
		} catch (UnsupportedEncodingException unsupportedEncodingException) {

			System.err.println(getAbsoluteDataName()
					+ " 字符集转换异常");

			String warning = "UnsupportedEncodingException thrown in GridData.toByteArray(): "
					+ getAbsoluteDataName();
			// The caught exception is replaced by a new one that names the data, so callers can
			// tell which grid failed to encode.
			throw new UnsupportedEncodingException(warning);
		}

		return resultByteArray;

	}

	// 32位float类型
	private String getFloatString(float f) {

		final DecimalFormat twoDigit = new DecimalFormat("0.00");

		// 四舍五入取整数部分
		int integer = Math.round(f);

		// 判断等值线值是否等于它的整数部分
		if (Float.compare(integer, f) == 0) {
			// Whole numbers print without decimals and others with two: 5.0 gives "5", while 2.5
			// rounds to 3, differs from it and gives "2.50".
			return Integer.toString(integer);
		}

		return twoDigit.format(f);
	}

	/**
	 * 获取根据数据时间生成的sp文件名<BR>
	 * 
	 * @return 根据数据时间生成的sp文件名
	 */
	public String getDataNameByDataTime() {

		DecimalFormat twoDigit = new DecimalFormat("00");
		DecimalFormat threeDigit = new DecimalFormat("000");

		// Builds the year offset from 2000, month, day and hour as two digits each, then a dot and
		// the period in three digits, e.g. hour 8 and period 6 end in "08.006". A year before 2000
		// yields a negative field such as "-01".
		return twoDigit.format(year - 2000) + twoDigit.format(month)
				+ twoDigit.format(day) + twoDigit.format(hour) + "."
				+ threeDigit.format(period);
	}

	/**
	 * 获取按一定格式输出的字符串
	 */
	@Override
	public String toString() {

		StringBuffer buffer = new StringBuffer();
		DecimalFormat twoDigit = new DecimalFormat("0.00");

		// 标志
		buffer.append(DISCRIMINATOR);

		// 等值线类型
		buffer.append(" type = ");
		buffer.append(getType());

		// modelName
		buffer.append(" modelName = ");
		buffer.append(getFamilyName());

		// element
		buffer.append(" element = ");
		buffer.append(getElement());

		// description
		buffer.append(" description = ");
		buffer.append(getDescription());

		// dataName
		buffer.append(" dataName = ");
		// This part comes from getDataNameByDataTime, not from the inherited data name.
		buffer.append(getDataNameByDataTime());

		// level
		buffer.append(" level = ");
		buffer.append(getLevel());

		// year
		buffer.append(" year = ");
		buffer.append(getYear());

		// month
		buffer.append(" month = ");
		buffer.append(getMonth());

		// day
		buffer.append(" day = ");
		buffer.append(getDay());

		// hour
		buffer.append(" hour = ");
		buffer.append(getHour());

		// timezone
		buffer.append(" timezone = ");
		buffer.append(getTimezone());

		// period
		buffer.append(" period = ");
		buffer.append(getPeriod());

		buffer.append("\n");

		// startLongitude
		buffer.append("startLongitude = ");
		buffer.append(twoDigit.format(getStartLongitude()));

		// endLongitude
		buffer.append(" endLongitude = ");
		buffer.append(twoDigit.format(getEndLongitude()));

		// longitudeGridSpace
		buffer.append(" longitudeGridSpace = ");
		buffer.append(twoDigit.format(getLongitudeGridSpace()));

		// latitudeGridNumber
		buffer.append(" latitudeGridNumber = ");
		// Grid counts also go through the two-decimal format, so 181 prints as 181.00.
		buffer.append(twoDigit.format(getLatitudeGridNumber()));

		buffer.append("\n");

		// startLatitude
		buffer.append("startLatitude = ");
		buffer.append(twoDigit.format(getStartLatitude()));

		// endLatitude
		buffer.append(" endLatitude = ");
		buffer.append(twoDigit.format(getEndLatitude()));

		// latitudeGridSpace
		buffer.append(" latitudeGridSpace = ");
		buffer.append(twoDigit.format(getLatitudeGridSpace()));

		// longitudeGridNumber
		buffer.append(" longitudeGridNumber = ");
		buffer.append(twoDigit.format(getLongitudeGridNumber()));

		buffer.append("\n");

		// isolineStartValue
		buffer.append("isolineStartValue = ");
		buffer.append(twoDigit.format(getIsolineStartValue()));

		// isolineEndValue
		buffer.append(" isolineEndValue = ");
		buffer.append(twoDigit.format(getIsolineEndValue()));

		// isolineSpace
		buffer.append(" isolineSpace = ");
		buffer.append(twoDigit.format(getIsolineSpace()));

		// 扰动编号
		if (isEnsemble()) {

			// The ensemble fields appear only when isEnsemble() is true, so that flag decides, not
			// whether the two counts are non-zero.
			buffer.append(" perturbationNumber = ");

			buffer.append(perturbationNumber);

			// 总数

			buffer.append(" ensembleTotalNumber = ");

			buffer.append(ensembleTotalNumber);
		}

		buffer.append("\n");

		return buffer.toString();
	}

}

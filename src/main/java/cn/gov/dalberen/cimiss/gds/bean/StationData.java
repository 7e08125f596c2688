/*
 * Holds one time's worth of station observations and turns them to and from bytes. loadByteArray
 * parses a little-endian binary layout into the header fields and a map from station ID to element
 * ID to value string. toByteArray writes that same layout back. toByteArrayForLegacySystem picks a
 * plain-text diamond layout by the type field (1, 2 or 3) and falls back to the binary form for
 * any other type. Every serializer first replaces a null station map with an empty one, so they
 * still work after clear(). All text is encoded and decoded in GB2312.
 */
package cn.gov.dalberen.cimiss.gds.bean;

import cn.gov.dalberen.cimiss.gds.config.GDSClientConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 站点数据类
 */
public class StationData extends MeteorologicalData {
    /**
     * Fixed width of the description field in the binary header; toByteArray pads or cuts the
     * description to exactly this many bytes, and loadByteArray reads exactly this many.
     */
    private static final int DATA_DESCRIPTION_LENGTH = 100;     // 数据描述符的字节长度
    /**
     * Fixed width of the level description field, handled the same way as the 100-byte
     * description.
     */
    private static final int LEVEL_DESCRIPTION_LENGTH = 50;     // 层次描述符的字节长度
    /**
     * Single charset used for header strings, string element values and the whole diamond text
     * output.
     */
    private static final String CHARSET_NAME = "GB2312";
    /**
     * Used only in the error message; loadByteArray checks the four magic bytes directly rather
     * than comparing against this string.
     */
    private static final String DISCRIMINATOR = "mdfs";

    /**
     * Chooses the legacy output format in toByteArrayForLegacySystem: 1, 2 and 3 select diamond 1,
     * 2 and 3 text, and any other value gives the binary form.
     */
    private short type = 1;                                   // 数据类型
    private String description = "";                          // 数据描述
    /**
     * Stored as float in the binary form, but the diamond 2 and 3 headers truncate it to an int,
     * so 850.7 is written as 850.
     */
    private float level = 0;                                  // 层次
    private String levelDescription = "";                     // 层次描述
    private int year;                                         // 年
    private int month;                                        // 月
    private int day;                                          // 日
    private int hour;                                         // 时
    /**
     * Minute and second default to 0 because getDataTime and the binary header always include them
     * even when only the hour is set.
     */
    private int minute = 0;                                   // 分
    private int second = 0;                                   // 秒
    /**
     * Outer key is the station ID and inner key the element ID; inner keys 1 and 2 hold the
     * longitude and latitude as strings, and every value is kept as text and parsed to its type
     * only when written.
     */
    private Map<Integer, Map<Integer, String>> stationDataMap = new HashMap<Integer, Map<Integer, String>>();

    /**
     * 获取type
     *
     * @return 返回type
     */
    public short getType() {
        return type;
    }

    /**
     * 设置type
     *
     * @param type
     *            要设置的type
     */
    public void setType(short type) {
        this.type = type;
    }

    /**
     * 返回dataDescription
     *
     * @return 返回dataDescription
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * 设置dataDescription
     *
     * @param dataDescription
     *            要设置的dataDescription
     */
    public void setDescription(String dataDescription) {
        // Runs of whitespace become one underscore, so "a  b c" is stored as "a_b_c"; this keeps
        // the description a single token in the space-separated diamond headers. Null is stored as
        // the empty string.
        if (dataDescription == null) {
            this.description = "";
            return;
        }
        dataDescription = dataDescription.replaceAll("\\s+", "_");
        this.description = dataDescription;
    }

    /**
     * 获取level
     *
     * @return 返回level
     */
    public float getLevel() {
        return level;
    }

    /**
     * 设置level
     *
     * @param level
     *            要设置的level
     */
    public void setLevel(float level) {
        this.level = level;
    }

    /**
     * 返回levelDescription
     *
     * @return 返回levelDescription
     */
    public String getLevelDescription() {
        return this.levelDescription;
    }

    /**
     * 设置levelDescription
     *
     * @param levelDescription
     *            要设置的levelDescription
     */
    public void setLevelDescription(String levelDescription) {
        // Same rule as setDescription: null becomes the empty string and each whitespace run
        // becomes one underscore.
        if (levelDescription == null) {
            this.levelDescription = "";
            return;
        }
        levelDescription = levelDescription.replaceAll("\\s+", "_");
        this.levelDescription = levelDescription;
    }

    /**
     * 获取year
     *
     * @return 返回year
     */
    public int getYear() {
        return year;
    }

    /**
     * 设置year
     *
     * @param year
     *            要设置的year
     */
    public void setYear(int year) {
        this.year = year;
    }

    /**
     * 获取month
     *
     * @return 返回month
     */
    public int getMonth() {
        return month;
    }

    /**
     * 设置month
     *
     * @param month
     *            要设置的month
     */
    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * 获取day
     *
     * @return 返回day
     */
    public int getDay() {
        return day;
    }

    /**
     * 设置day
     *
     * @param day
     *            要设置的day
     */
    public void setDay(int day) {
        this.day = day;
    }

    /**
     * 获取hour
     *
     * @return 返回hour
     */
    public int getHour() {
        return hour;
    }

    /**
     * 设置hour
     *
     * @param hour
     *            要设置的hour
     */
    public void setHour(int hour) {
        this.hour = hour;
    }

    /**
     * 获取minute
     *
     * @return 返回minute
     */
    public int getMinute() {
        return minute;
    }

    /**
     * 设置minute
     *
     * @param minute
     *            要设置的minute
     */
    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * 获取second
     *
     * @return 返回second
     */
    public int getSecond() {
        return second;
    }

    /**
     * 设置second
     *
     * @param second
     *            要设置的second
     */
    public void setSecond(int second) {
        this.second = second;
    }

    /**
     * 返回当前实例的数据时间字符串
     *
     * @return 返回dataTime
     */
    public String getDataTime() {
        // Concatenates the year padded to four digits and the other five fields padded to two,
        // giving a 14-character string; month 3 becomes "03" and minute 0 becomes "00".
        // DecimalFormat pads but does not cut, so a year above 9999 makes the string longer.
        DecimalFormat df2 = new DecimalFormat("00");
        DecimalFormat df4 = new DecimalFormat("0000");
        StringBuilder result = new StringBuilder(df4.format(this.year));
        result.append(df2.format(this.month));
        result.append(df2.format(this.day));
        result.append(df2.format(this.hour));
        result.append(df2.format(this.minute));
        result.append(df2.format(this.second));
        return result.toString();
    }

    /**
     * 设置stationDataMap
     *
     * @param stationDataMap
     *            要设置的stationDataMap
     */
    public void setStationDataMap(Map<Integer, Map<Integer, String>> stationDataMap) {
        // Keeps the given map itself, so later changes the caller makes to that map show up in the
        // serializers.
        this.stationDataMap = stationDataMap;
    }

    /**
     * 获取stationDataMap
     *
     * @return 返回stationDataMap
     */
    public Map<Integer, Map<Integer, String>> getStationDataMap() {
        return stationDataMap;
    }

    /**
     * 加载byte数组格式的站点数据
     */
    public boolean loadByteArray(byte[] dataBytes) {
        // Returns true only when every station record was read; on false, any header fields and
        // stations parsed before the failure stay in this object, so a caller should not use it
        // after a false result.
        int i = 0;
        if (stationDataMap != null) {
            // Clearing in place also empties a map that a caller holds from getStationDataMap or
            // passed to setStationDataMap, before a fresh map replaces it.
            stationDataMap.clear();
        }
        stationDataMap = new HashMap<Integer, Map<Integer, String>>();
        // 292 bytes cover the fixed header: 4 magic, 2 type, 100 description, 4 level, 50 level
        // description, 7 ints of time and timezone (28), 100 reserved and 4 for the station count.
        // With less than that, the fixed reads below would run past the end of the buffer.
        if (dataBytes == null || dataBytes.length < (DATA_DESCRIPTION_LENGTH + LEVEL_DESCRIPTION_LENGTH + 142)) {
            System.err.println("数据字节数不合要求");
            return false;
        }
        // The four magic bytes must open the data; the error message names them as DISCRIMINATOR.
        if ((dataBytes[0] != (byte) 0x6d) || (dataBytes[1] != (byte) 0x64) || (dataBytes[2] != (byte) 0x66)
                || (dataBytes[3] != (byte) 0x73)) {
            System.err.println("尝试读取不以" + DISCRIMINATOR + "开头的字节数据");
            return false;
        }
        // 创建ByteBuffer对象，并用包含文件数据的byte数组初始化
        ByteBuffer byteBuffer = ByteBuffer.wrap(dataBytes, 4, dataBytes.length - 4);
        // The buffer starts after the magic bytes, and every multi-byte read that follows is
        // little-endian.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // The type is read here, so a loaded instance keeps its source type, and that type later
        // decides which legacy format toByteArrayForLegacySystem produces.
        this.type = byteBuffer.getShort();
        try {
            byte[] descriptionByteArray = new byte[DATA_DESCRIPTION_LENGTH];
            byteBuffer.get(descriptionByteArray, 0, DATA_DESCRIPTION_LENGTH);
            // Trimming drops the trailing zero padding and spaces that toByteArray writes, so a
            // round trip gives back the text. The setter's whitespace-to-underscore rule is
            // bypassed here.
            this.description = new String(descriptionByteArray, CHARSET_NAME).trim();
            this.level = byteBuffer.getFloat();
            byte[] levelDescriptionByteArray = new byte[LEVEL_DESCRIPTION_LENGTH];
            byteBuffer.get(levelDescriptionByteArray, 0, LEVEL_DESCRIPTION_LENGTH);
            this.levelDescription = new String(levelDescriptionByteArray, CHARSET_NAME).trim();
        } catch (UnsupportedEncodingException ue) {
            System.err.println("将GBK字节转换为Unicode时出错");
            return false;
        }
        // Six ints in the order year, month, day, hour, minute, second, followed by the timezone,
        // which is held by the parent class.
        this.year = byteBuffer.getInt();
        this.month = byteBuffer.getInt();
        this.day = byteBuffer.getInt();
        this.hour = byteBuffer.getInt();
        this.minute = byteBuffer.getInt();
        this.second = byteBuffer.getInt();
        this.setTimezone(byteBuffer.getInt());
        // 跳过保留的长度为100的字节空间
        byte[] extentByteArray = new byte[100];
        // The 100 reserved bytes are read and thrown away only to move the position to the station
        // count.
        byteBuffer.get(extentByteArray, 0, 100);
        int stationNumber = byteBuffer.getInt();
        // A negative count is rejected, and at least 2 bytes must remain for the element-type
        // count that follows.
        if (stationNumber < 0 || byteBuffer.remaining() < 2) {
            return false;
        }
        // The count is read as a signed short, so a stored value of 0x8000 or more turns negative
        // and is rejected by the next check.
        int elementCategoryNumber = byteBuffer.getShort();
        short elementId = 0;
        short elementType = 0;
        // Each entry in the element-type table is two shorts (ID and type), so 3 types need 12
        // bytes.
        if (elementCategoryNumber < 0 || byteBuffer.remaining() < elementCategoryNumber * 4) {
            return false;
        }
        HashMap<Short, Short> elementTypeMap = new HashMap<Short, Short>();
        // Builds the ID-to-type lookup used to decode each station's values. If an ID appears
        // twice, the later type wins.
        for (i = 0; i < elementCategoryNumber; i++) {
            elementId = byteBuffer.getShort();
            elementType = byteBuffer.getShort();
            elementTypeMap.put(elementId, elementType);
        }
        for (i = 0; i < stationNumber; i++) {
            Map<Integer, String> currentStationElementMap = new HashMap<Integer, String>();
            // Each station record begins with 14 fixed bytes: an int ID, two float coordinates and
            // a short element count.
            if (byteBuffer.remaining() < 14) {
                return false;
            }
            // A station ID that appears twice ends up holding only the later record, because the
            // put below replaces the earlier one.
            int stationId = byteBuffer.getInt();
            float longitude = byteBuffer.getFloat();
            float latitude = byteBuffer.getFloat();
            short currentStationElementNumber = byteBuffer.getShort();
            // The coordinates are stored as strings under element IDs 1 and 2. An element in the
            // payload that also uses ID 1 or 2 overwrites them.
            currentStationElementMap.put(1, String.valueOf(longitude));
            currentStationElementMap.put(2, String.valueOf(latitude));
            for (int j = 0; j < currentStationElementNumber; j++) {
                if (byteBuffer.remaining() < 2) {
                    return false;
                }
                elementId = byteBuffer.getShort();
                // Without a type from the table, the value's width is unknown and the rest of the
                // buffer cannot be decoded, so parsing stops.
                Short mappedElementType = elementTypeMap.get(elementId);
                if (mappedElementType == null) {
                    return false;
                }
                elementType = mappedElementType.shortValue();
                // Checks that the fixed part of the value fits before reading it, so a short
                // buffer returns false instead of throwing BufferUnderflowException. For type 4,
                // eight bytes must remain.
                if (byteBuffer.remaining() < elementValueLength(elementType)) {
                    return false;
                }
                String s = null;
                switch (elementType) {
                case 1:
                    // A type 1 value is a signed byte, so 0xFF is stored as "-1".
                    byte b[] = new byte[1];
                    byteBuffer.get(b, 0, 1);
                    currentStationElementMap.put(Integer.valueOf(elementId), Byte.toString(b[0]));
                    break;
                case 2:
                    short shortValue = byteBuffer.getShort();
                    currentStationElementMap.put(Integer.valueOf(elementId), Short.toString(shortValue));
                    break;
                case 3:
                    int integer = byteBuffer.getInt();
                    currentStationElementMap.put(Integer.valueOf(elementId), Integer.toString(integer));
                    break;
                case 4:
                    long l = byteBuffer.getLong();
                    currentStationElementMap.put(Integer.valueOf(elementId), Long.toString(l));
                    break;
                case 5:
                    float f = byteBuffer.getFloat();
                    currentStationElementMap.put(Integer.valueOf(elementId), Float.toString(f));
                    break;
                case 6:
                    double d = byteBuffer.getDouble();
                    currentStationElementMap.put(Integer.valueOf(elementId), Double.toString(d));
                    break;
                case 7:
                    // A type 7 value is a short byte count followed by that many GB2312 bytes. The
                    // string is trimmed before it is stored.
                    short stringBytesNumber = byteBuffer.getShort();
                    // The length counts bytes, not characters, and must not be negative nor exceed
                    // the remaining data; an empty string has length 0.
                    if (stringBytesNumber < 0 || stringBytesNumber > byteBuffer.remaining()) {
                        return false;
                    }
                    byte stringByteArray[] = new byte[stringBytesNumber];
                    byteBuffer.get(stringByteArray, 0, stringBytesNumber);
                    try {
                        s = new String(stringByteArray, CHARSET_NAME).trim();
                    } catch (UnsupportedEncodingException ue) {
                        return false;
                    }
                    currentStationElementMap.put(Integer.valueOf(elementId), s);
                    break;
                // A type outside 1 to 7 reads no value bytes and stores nothing, so the next two
                // bytes are taken as the next element ID.
                default:
                    break;
                }
            }
            // 将当前站的要素Map添加到要素Map中
            stationDataMap.put(Integer.valueOf(stationId), currentStationElementMap);
        }
        return true;
    }

    /**
     * 返回指定数值类型的要素值至少占用的字节数
     */
    private static int elementValueLength(short elementType) {
        // Gives the minimum byte count loadByteArray requires before it decodes a value of each
        // type. For type 7 this covers only the 2-byte length prefix; the string body is checked
        // separately once its length is known.
        switch (elementType) {
        case 1:
            return 1;
        case 2:
        case 7:
            return 2;
        case 3:
        case 5:
            return 4;
        case 4:
        case 6:
            return 8;
        default:
            // Unknown types need 0 bytes because loadByteArray reads nothing for them.
            return 0;
        }
    }

    @Override
    public byte[] toByteArray() throws Exception {
        // Produces the layout that loadByteArray reads. Element values are parsed from their
        // strings using the types configured in GDSClientConfig.elementMap. A value that fails to
        // parse is written as 0, and only an IOException is caught.
        if (stationDataMap == null) {
            stationDataMap = new HashMap<Integer, Map<Integer, String>>();
        }
        // The same four magic bytes that loadByteArray checks for.
        byte mdfsByteArray[] = {(byte) 0x6d, (byte) 0x64, (byte) 0x66, (byte) 0x73};
        byte zeroByte[] = new byte[1];
        byte extentByteArray[] = new byte[100];
        int i = 0;
        // Written before any station is encoded, so every entry in the map produces one record,
        // even a station whose elements are all skipped.
        int stationNumber = stationDataMap.size();
        // Gathers the type of every element ID written for any station. It has to be complete
        // before the element-type table can be written, and that table comes before all station
        // records.
        Map<Short, Short> currentElementMap = new HashMap<Short, Short>();
        int allElementNumber = 0;
        int currentStationElementNumber = 0;
        for (Map.Entry<Integer, Map<Integer, String>> e : stationDataMap.entrySet()) {
            allElementNumber += (e.getValue().size() - 2);
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // Station records are collected in this separate buffer, because the element-type table
        // that precedes them in the output is only known after all of them are encoded.
        ByteArrayOutputStream byteArrayOutputStreamBlock3 = new ByteArrayOutputStream();
        DataOutputStream dataOutputStreamBlock3 = new DataOutputStream(byteArrayOutputStreamBlock3);
        try {
            // The header fields are written in the same order and at the same widths that
            // loadByteArray reads them.
            dataOutputStream.write(mdfsByteArray);
            // 写入数据类型 type
            dataOutputStream.write(toLittleEndian(this.type));
            // 写入数据描述
            byte[] descriptionByteArray = this.description.getBytes(CHARSET_NAME);
            // Up to 99 bytes are written as-is and then zero-filled to 100 in total, so 10 bytes
            // get 90 zeros. The field always ends in at least one zero byte.
            if (descriptionByteArray.length <= (DATA_DESCRIPTION_LENGTH - 1)) {
                dataOutputStream.write(descriptionByteArray);
                for (i = 1; i <= DATA_DESCRIPTION_LENGTH - descriptionByteArray.length; i++) {
                    dataOutputStream.write(zeroByte);
                }
            }
            else {
                // Longer descriptions are cut to 99 bytes plus a zero. The cut counts bytes, so it
                // can split a two-byte GB2312 character.
                dataOutputStream.write(descriptionByteArray, 0, DATA_DESCRIPTION_LENGTH - 1);
                dataOutputStream.write(zeroByte);
            }
            // 写入层次
            dataOutputStream.write(toLittleEndian(this.level));
            // 写入层次描述
            byte[] levelDescriptionByteArray = this.levelDescription.getBytes(CHARSET_NAME);
            // Same padding rule at 50 bytes: at most 49 bytes of text, then zeros to reach 50.
            if (levelDescriptionByteArray.length <= (LEVEL_DESCRIPTION_LENGTH - 1)) {
                dataOutputStream.write(levelDescriptionByteArray);
                for (i = 1; i <= LEVEL_DESCRIPTION_LENGTH - levelDescriptionByteArray.length; i++) {
                    dataOutputStream.write(zeroByte);
                }
            }
            else {
                dataOutputStream.write(levelDescriptionByteArray, 0, LEVEL_DESCRIPTION_LENGTH - 1);
                dataOutputStream.write(zeroByte);
            }
            // 写入年
            dataOutputStream.write(toLittleEndian(year));
            // 写入月
            dataOutputStream.write(toLittleEndian(month));
            // 写入日
            dataOutputStream.write(toLittleEndian(day));
            // 写入时
            dataOutputStream.write(toLittleEndian(hour));
            // 写入分
            dataOutputStream.write(toLittleEndian(minute));
            // 写入秒
            dataOutputStream.write(toLittleEndian(second));
            // 写入时区
            dataOutputStream.write(toLittleEndian(this.getTimezone()));
            // 写入备用项空字节
            dataOutputStream.write(extentByteArray);
            // 写入站点数
            dataOutputStream.write(toLittleEndian(stationNumber));

            // 拼站点数据的字节数组，同时构造要素列表的Map
            for (Map.Entry<Integer, Map<Integer, String>> e : stationDataMap.entrySet()) {
                // Each record is the station ID, longitude and latitude, the element count, and
                // then the element ID/value pairs.
                int stationId = e.getKey().intValue();
                Map<Integer, String> elementMap = e.getValue();
                // Counted as the elements are written below, since the coordinates and any element
                // without a usable data type are not written as elements.
                currentStationElementNumber = 0;
                // The ID is written as a 4-byte int, matching the getInt in loadByteArray.
                dataOutputStreamBlock3.write(toLittleEndian(stationId));
                String longitudeString = elementMap.get(1);
                // A missing longitude or latitude is written as 0. A string that is not a number
                // throws NumberFormatException out of the method, since only IOException is
                // caught.
                if (longitudeString != null) {
                    dataOutputStreamBlock3.write(toLittleEndian(Float.parseFloat(longitudeString)));
                }
                else {
                    dataOutputStreamBlock3.write(toLittleEndian(0f));
                }
                String latitudeString = elementMap.get(2);
                if (latitudeString != null) {
                    dataOutputStreamBlock3.write(toLittleEndian(Float.parseFloat(latitudeString)));
                }
                else {
                    dataOutputStreamBlock3.write(toLittleEndian(0f));
                }
                // The elements go to a buffer of their own until their count, which precedes them,
                // is known.
                ByteArrayOutputStream elementsByteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream elementsOutputStream = new DataOutputStream(elementsByteArrayOutputStream);
                // 循环要素ID并拼字节数组
                for (Map.Entry<Integer, String> currentE : elementMap.entrySet()) {
                    // Keys 1 and 2 were already written as coordinates, so they are left out of
                    // the element list.
                    int i_elementId = currentE.getKey();
                    if (i_elementId != 1 && i_elementId != 2) {
                        // The value's wire type comes from the shared configuration map, keyed by
                        // the ID cast to short.
                        Short s_elementDataType = GDSClientConfig.elementMap.get((short) i_elementId);
                        short elementDataType = 0;
                        if (s_elementDataType == null) {
                            // 未配置数据类型时，大于200的偶数要素ID按byte类型写入
                            if (i_elementId > 200 && (i_elementId % 2) == 0) {
                                // Even IDs above 200 with no configured type are written as type 1
                                // bytes; for example, 202 is written, while 201 is skipped with a
                                // message if it has no configuration.
                                elementDataType = 1;
                            }
                            else {
                                // A skipped ID adds nothing to the count, the type table or the
                                // output.
                                System.err.println("遇到了没有配置数值类型的物理量ID: " + i_elementId);
                                continue;
                            }
                        }
                        else {
                            elementDataType = s_elementDataType.shortValue();
                        }
                        // 将要素ID加入要素Map
                        currentElementMap.put((short) i_elementId, elementDataType);
                        // Counted before the type branch; the final else below takes it back for
                        // unknown types, so the count matches the pairs actually written.
                        currentStationElementNumber++;
                        // Type 5 floats may be rescaled by ID before writing. A value that fails
                        // to parse is written as 0.
                        if (elementDataType == 5) {
                            float f = 0;
                            try {
                                f = Float.parseFloat(currentE.getValue());
                            }
                            catch (NumberFormatException nfe) {
                                System.err.println("字符串解析为原始数据类型时出错, stationId = " + stationId + " , elementId = "
                                    + i_elementId + " elementValue = " + currentE.getValue());
                            }
                            // 处理特定要素的数值
                            if (i_elementId == 1207 || i_elementId == 1201) {
                                // For 1207 and 1201, a stored "1500" is written as 1.5.
                                f /= 1000;
                            }
                            else if (i_elementId == 421) {
                                f /= 10;
                            }
                            else if (i_elementId == 403 || i_elementId == 405) {
                                f *= 10;
                            }
                            else if (i_elementId == 1401 || i_elementId == 1403) {
                                // Math.round gives the nearest integer, so "257" becomes 25.7 and
                                // then 26.0, while "-253" becomes -25.0.
                                f = Math.round(f / 10);
                            }
                            // Each pair is a 2-byte ID followed by the value at its type's width;
                            // here that is 4 bytes for the float.
                            elementsOutputStream.write(toLittleEndian((short) i_elementId));
                            elementsOutputStream.write(toLittleEndian(f));
                        }
                        else if (elementDataType == 2) {
                            short s = 0;
                            try {
                                s = Short.parseShort(currentE.getValue());
                            }
                            catch (NumberFormatException nfe) {
                                // A parse failure for ID 1601 is silent but still writes 0, the
                                // same as for any other ID.
                                if (i_elementId != 1601) {
                                    System.err.println("字符串解析为原始数据类型时出错, stationId = " + stationId + " , elementId = "
                                        + i_elementId + " elementValue = " + currentE.getValue());
                                }
                            }
                            elementsOutputStream.write(toLittleEndian((short) i_elementId));
                            elementsOutputStream.write(toLittleEndian(s));
                        }
                        else if (elementDataType == 1) {
                            byte b = 0;
                            try {
                                b = Byte.parseByte(currentE.getValue());
                            }
                            catch (NumberFormatException nfe) {
                                System.err.println("字符串解析为原始数据类型时出错, stationId = " + stationId + " , elementId = "
                                    + i_elementId + " elementValue = " + currentE.getValue());
                            }
                            elementsOutputStream.write(toLittleEndian((short) i_elementId));
                            // writeByte emits one byte, which matches the 1-byte width
                            // loadByteArray reads for type 1.
                            elementsOutputStream.writeByte(b);
                        }
                        else if (elementDataType == 3) {
                            int integer = 0;
                            try {
                                integer = Integer.parseInt(currentE.getValue());
                            }
                            catch (NumberFormatException nfe) {
                                System.err.println("字符串解析为原始数据类型时出错, stationId = " + stationId + " , elementId = "
                                    + i_elementId + " elementValue = " + currentE.getValue());
                            }
                            elementsOutputStream.write(toLittleEndian((short) i_elementId));
                            elementsOutputStream.write(toLittleEndian(integer));
                        }
                        else if (elementDataType == 4) {
                            long l = 0;
                            try {
                                l = Long.parseLong(currentE.getValue());
                            }
                            catch (NumberFormatException nfe) {
                                System.err.println("字符串解析为原始数据类型时出错, stationId = " + stationId + " , elementId = "
                                    + i_elementId + " elementValue = " + currentE.getValue());
                            }
                            elementsOutputStream.write(toLittleEndian((short) i_elementId));
                            elementsOutputStream.write(toLittleEndian(l));
                        }
                        else if (elementDataType == 7) {
                            // The length prefix counts encoded bytes, not characters, which
                            // matches how loadByteArray reads it back.
                            byte[] stringByteArray = currentE.getValue().getBytes(CHARSET_NAME);
                            elementsOutputStream.write(toLittleEndian((short) i_elementId));
                            elementsOutputStream.write(toLittleEndian((short) stringByteArray.length));
                            elementsOutputStream.write(stringByteArray);
                        }
                        else {
                            // Types 6 and any unknown value fall here: no value bytes are written,
                            // but the ID stays in the type table and the count is taken back.
                            System.err.println("遇到了无法识别的数值类型ID: " + elementDataType);
                            currentStationElementNumber--;
                        }
                    }
                }
                // The element count is known only after the loop above, which is why the pairs
                // were buffered and are appended after it.
                dataOutputStreamBlock3.write(toLittleEndian((short) currentStationElementNumber));
                dataOutputStreamBlock3.write(elementsByteArrayOutputStream.toByteArray());
            }
            // Closing the station buffer happens after all records are in it. Its bytes are still
            // read through byteArrayOutputStreamBlock3 below.
            dataOutputStreamBlock3.close();
            // 写入要素类型个数
            dataOutputStream.write(toLittleEndian((short) currentElementMap.size()));
            // 写入要素描述块
            for (Map.Entry<Short, Short> e : currentElementMap.entrySet()) {
                // The type table lists each element ID once, however many stations use it, in the
                // HashMap's iteration order. loadByteArray does not depend on that order.
                dataOutputStream.write(toLittleEndian(e.getKey().shortValue()));
                dataOutputStream.write(toLittleEndian(e.getValue().shortValue()));
            }
            // 写入具体数据块
            dataOutputStream.write(byteArrayOutputStreamBlock3.toByteArray());
            // The station records come after the type table, because a reader needs the types
            // before it can decode any record.
            dataOutputStream.close();
        }
        catch (IOException e) {
            // On an IOException, the bytes written up to that point are still returned, so the
            // result can be truncated.
            System.err.println(getAbsoluteDataName() + " 字符集转换异常");
        }
        // The outer stream wraps a ByteArrayOutputStream, whose bytes stay readable after the
        // close above.
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public byte[] toByteArrayForLegacySystem() throws Exception {
        // Types 1 to 3 go to the text writers; every other type, including 0 and negatives, gets
        // the binary layout.
        if (this.type == 1) {
            return toDiamond1ByteArray();
        }
        if (this.type == 2) {
            return toDiamond2ByteArray();
        }
        if (this.type == 3) {
            return toDiamond3ByteArray();
        }
        else {
            return this.toByteArray();
        }
    }

    /**
     * 按MICAPS DIAMOND 1类型数据文件内容的格式打包数据
     */
    private byte[] toDiamond1ByteArray() throws Exception {
        // Writes the diamond 1 text: a two-line header, then one line per station in map iteration
        // order. Absent values are written as 9999, and a few values are rescaled.
        if (stationDataMap == null) {
            stationDataMap = new HashMap<Integer, Map<Integer, String>>();
        }
        StringBuffer buffer = new StringBuffer();
        byte resultByteArray[] = null;
        buffer.append("diamond");
        buffer.append(" 1 ");
        // The description and the data time are joined by an underscore into one header token.
        buffer.append(getDescription() + "_" + getDataTime() + "\n");
        buffer.append(getYear());
        buffer.append(" ");
        buffer.append(getMonth());
        buffer.append(" ");
        buffer.append(getDay());
        buffer.append(" ");
        buffer.append(getHour());
        buffer.append(" ");
        buffer.append(stationDataMap.size());
        buffer.append("\n");
        for (Map.Entry<Integer, Map<Integer, String>> e : stationDataMap.entrySet()) {
            int stationId = e.getKey().intValue();
            Map<Integer, String> elementMap = e.getValue();
            // 写入站号
            buffer.append(stationId + " ");
            // 写入经度
            String longitudeString = elementMap.get(Integer.valueOf(1));
            if (longitudeString != null) {
                buffer.append(longitudeString + " ");
            }
            else {
                buffer.append("0 ");
            }
            // 写入纬度
            String latitudeString = elementMap.get(Integer.valueOf(2));
            if (latitudeString != null) {
                buffer.append(latitudeString + " ");
            }
            else {
                buffer.append("0 ");
            }
            // 写入海拔高度
            String altitudeString = elementMap.get(Integer.valueOf(3));
            if (altitudeString != null) {
                buffer.append(altitudeString + " ");
            }
            else {
                // A missing altitude and any missing element are written as 9999. Missing
                // coordinates are written as 0.
                buffer.append("9999 ");
            }
            // A constant column; it sits between the altitude and the element values on every
            // line.
            buffer.append("1 ");
            String s1401 = elementMap.get(Integer.valueOf(1401));
            try {
                if (s1401 != null) {
                    // Divides by 10 and truncates toward zero, so "257" gives 25, whereas the
                    // binary path's rounding gives 26. A value that does not parse is written as
                    // 9999.
                    buffer.append((int) (Float.parseFloat(s1401) / 10) + " ");
                }
                else {
                    buffer.append("9999 ");
                }
            }
            catch (NumberFormatException nfe) {
                buffer.append("9999 ");
            }
            String s209 = elementMap.get(Integer.valueOf(209));
            if (s209 != null) {
                buffer.append(s209 + " ");
            }
            else {
                buffer.append("9999 ");
            }
            String s211 = elementMap.get(Integer.valueOf(211));
            if (s211 != null) {
                buffer.append(s211 + " ");
            }
            else {
                buffer.append("9999 ");
            }
            String s401 = elementMap.get(Integer.valueOf(401));
            if (s401 != null) {
                buffer.append(s401 + " ");
            }
            else {
                buffer.append("9999 ");
            }
            String s403 = elementMap.get(Integer.valueOf(403));
            try {
                if (s403 != null) {
                    // Multiplies by 10 and truncates, so "1.25" gives 12.
                    buffer.append((int) (Float.parseFloat(s403) * 10) + " ");
                }
                else {
                    buffer.append("9999 ");
                }
            }
            catch (NumberFormatException nfe) {
                buffer.append("9999 ");
            }
            String s1603 = elementMap.get(Integer.valueOf(1603));
            if (s1603 != null) {
                buffer.append(s1603 + " ");
            }
            else {
                buffer.append("9999 ");
            }
            String s1605 = elementMap.get(Integer.valueOf(1605));
            if (s1605 != null) {
                buffer.append(s1605 + " ");
            }
            else {
                buffer.append("9999 ");
            }
            String s1007 = elementMap.get(Integer.valueOf(1007));
            if (s1007 != null) {
                buffer.append(s1007 + " ");
            }
            else {
                buffer.append("9999 ");
            }
            // A fixed 9999 column that is not taken from any element.
            buffer.append("9999 ");
            String s1403 = elementMap.get(Integer.valueOf(1403));
            try {
                if (s1403 != null) {
                    buffer.append((int) (Float.parseFloat(s1403) / 10) + " ");
                }
                else {
                    buffer.append("9999 ");
                }
            }
            catch (NumberFormatException nfe) {
                buffer.append("9999 ");
            }
            String s1405 = elementMap.get(Integer.valueOf(1405));
            if (s1405 != null) {
                buffer.append(s1405 + " ");
            }
            else {
                buffer.append("9999 ");
            }
            String s801 = elementMap.get(Integer.valueOf(801));
            if (s801 != null) {
                buffer.append(s801 + " ");
            }
            else {
                buffer.append("9999 ");
            }
            String s1207 = elementMap.get(Integer.valueOf(1207));
            try {
                if (s1207 != null) {
                    // The float result is appended as it is, so "1500" gives "1.5".
                    buffer.append((Float.parseFloat(s1207) / 1000) + " ");
                }
                else {
                    buffer.append("9999 ");
                }
            }
            catch (NumberFormatException nfe) {
                buffer.append("9999 ");
            }
            // 仅在可解析为short时写入原值
            String s1601 = elementMap.get(Integer.valueOf(1601));
            if (s1601 != null) {
                short mask = 0;
                try {
                    // The parse only checks the value; the original string is written when it fits
                    // in a short, and 9999 otherwise.
                    mask = Short.parseShort(s1601);
                    buffer.append(s1601 + " ");
                }
                catch (NumberFormatException nfe) {
                    buffer.append("9999 ");
                }
            }
            else {
                buffer.append("9999 ");
            }
            String s601 = elementMap.get(Integer.valueOf(601));
            if (s601 != null) {
                buffer.append(s601 + " ");
            }
            else {
                buffer.append("9999 ");
            }
            // Every branch above appends exactly one token, so each line has 24 fields in fixed
            // positions, ending with four 9999 columns.
            buffer.append("9999 9999 9999 9999\n");
        }
        try {
            // An UnsupportedEncodingException is logged and then rethrown as a new exception that
            // carries the data name.
            resultByteArray = buffer.toString().getBytes(CHARSET_NAME);
        }
        catch (UnsupportedEncodingException ue) {
            System.err.println(getAbsoluteDataName() + " 字符集转换异常");
            throw new UnsupportedEncodingException("UnsupportedEncodingException thrown in GridData.toByteArray(): "
                + getAbsoluteDataName());
        }
        return resultByteArray;
    }

    /**
     * 按MICAPS DIAMOND 2类型数据文件内容的格式打包数据
     */
    private byte[] toDiamond2ByteArray() throws Exception {
        if (stationDataMap == null) {
            stationDataMap = new HashMap<Integer, Map<Integer, String>>();
        }
        StringBuffer buffer = new StringBuffer();
        byte resultByteArray[] = null;
        buffer.append("diamond");
        buffer.append(" 2 ");
        // The title token is built from the integer level and the data time instead of the
        // description.
        buffer.append("UPPER_AIR_" + (int) getLevel() + "_" + getDataTime() + "\n");
        buffer.append(getYear());
        buffer.append(" ");
        buffer.append(getMonth());
        buffer.append(" ");
        buffer.append(getDay());
        buffer.append(" ");
        buffer.append(getHour());
        buffer.append(" ");
        // The level is truncated to an int, so 500.0 is written as 500.
        buffer.append((int) getLevel());
        buffer.append(" ");
        buffer.append(stationDataMap.size());
        buffer.append("\n");
        for (Map.Entry<Integer, Map<Integer, String>> e : stationDataMap.entrySet()) {
            int stationId = e.getKey().intValue();
            Map<Integer, String> elementMap = e.getValue();

            // 写入站号
            buffer.append(stationId + " ");
            // 写入经度
            String longitudeString = elementMap.get(Integer.valueOf(1));
            if (longitudeString != null) {
                buffer.append(longitudeString + " ");
            }
            else {
                buffer.append("0 ");
            }
            // 写入纬度
            String latitudeString = elementMap.get(Integer.valueOf(2));
            if (latitudeString != null) {
                buffer.append(latitudeString + " ");
            }
            else {
                buffer.append("0 ");
            }
            // 写入海拔高度
            String altitudeString = elementMap.get(Integer.valueOf(3));
            if (altitudeString != null) {
                buffer.append(altitudeString + " ");
            }
            else {
                buffer.append("9999 ");
            }
            // The same constant column that diamond 1 writes after the altitude.
            buffer.append("1 ");
            String s421 = elementMap.get(Integer.valueOf(421));
            try {
                if (s421 != null) {
                    // Divides by 10 and truncates, so "5880" gives 588. A value that does not
                    // parse becomes 9999.
                    buffer.append((int) (Float.parseFloat(s421) / 10) + " ");
                }
                else {
                    buffer.append("9999 ");
                }
            }
            catch (NumberFormatException nfe) {
                buffer.append("9999 ");
            }
            String s601 = elementMap.get(Integer.valueOf(601));
            if (s601 != null) {
                buffer.append(s601 + " ");
            }
            else {
                buffer.append("9999 ");
            }
            String s803 = elementMap.get(Integer.valueOf(803));
            if (s803 != null) {
                buffer.append(s803 + " ");
            }
            else {
                buffer.append("9999 ");
            }
            String s201 = elementMap.get(Integer.valueOf(201));
            if (s201 != null) {
                buffer.append(s201 + " ");
            }
            else {
                buffer.append("9999 ");
            }
            String s203 = elementMap.get(Integer.valueOf(203));
            if (s203 != null) {
                // The last field has no trailing space. Each line has 10 fields.
                buffer.append(s203);
            }
            else {
                buffer.append("9999");
            }
            buffer.append("\n");
        }
        try {
            resultByteArray = buffer.toString().getBytes(CHARSET_NAME);
        }
        catch (UnsupportedEncodingException ue) {
            throw new UnsupportedEncodingException("UnsupportedEncodingException thrown in GridData.toByteArray(): "
                + getAbsoluteDataName());
        }
        return resultByteArray;

    }

    /**
     * 按MICAPS DIAMOND 3类型数据文件内容的格式打包数据
     */
    private byte[] toDiamond3ByteArray() throws Exception {
        if (stationDataMap == null) {
            stationDataMap = new HashMap<Integer, Map<Integer, String>>();
        }
        StringBuffer buffer = new StringBuffer();
        byte resultByteArray[] = null;
        boolean hasSingleElement = false;
        buffer.append("diamond");
        buffer.append(" 3 ");
        buffer.append(getDescription() + "_" + getDataTime());
        buffer.append('\n');
        buffer.append(getYear());
        buffer.append(" ");
        buffer.append(getMonth());
        buffer.append(" ");
        buffer.append(getDay());
        buffer.append(" ");
        buffer.append(getHour());
        buffer.append(" ");
        buffer.append((int) getLevel());
        buffer.append(" ");
        // Four zero columns and then a constant 1, followed by the station count; each station
        // line below carries one value.
        buffer.append("0 0 0 0 ");
        // 每站只写一个要素
        buffer.append("1 ");
        buffer.append(stationDataMap.size());
        buffer.append("\n");
        for (Map.Entry<Integer, Map<Integer, String>> e : stationDataMap.entrySet()) {
            int stationId = e.getKey().intValue();
            Map<Integer, String> elementMap = e.getValue();

            // 写入站号
            buffer.append(stationId + " ");
            // 写入经度
            String longitudeString = elementMap.get(Integer.valueOf(1));
            if (longitudeString != null) {
                buffer.append(longitudeString + " ");
            }
            else {
                buffer.append("0 ");
            }
            // 写入纬度
            String latitudeString = elementMap.get(Integer.valueOf(2));
            if (latitudeString != null) {
                buffer.append(latitudeString + " ");
            }
            else {
                buffer.append("0 ");
            }
            // 写入海拔高度
            String altitudeString = elementMap.get(Integer.valueOf(3));
            if (altitudeString != null) {
                buffer.append(altitudeString + " ");
            }
            else {
                buffer.append("9999 ");
            }

            // 写入第一个可识别的要素值
            hasSingleElement = false;
            for (Map.Entry<Integer, String> currentE : elementMap.entrySet()) {
                int i_elementId = currentE.getKey();
                // Only odd IDs above 200 qualify; 1401 is eligible, while 202 and 3 are skipped.
                // The value written is the first qualifying element in the map's iteration order.
                if (i_elementId <= 200 || (i_elementId > 200 && (i_elementId % 2) == 0)) {
                    continue;
                }
                Short s_elementDataType = GDSClientConfig.elementMap.get((short) i_elementId);
                short elementDataType = 0;
                if (s_elementDataType == null) {
                    // Unconfigured IDs, and types 6 and 7, which match no branch below, are passed
                    // over so that a later element can still be chosen.
                    continue;
                }
                else {
                    elementDataType = s_elementDataType.shortValue();
                }
                if (elementDataType == 5) {
                    float f = 0;
                    try {
                        f = Float.parseFloat(currentE.getValue());
                        // 处理特定要素的数值
                        if (i_elementId == 1207 || i_elementId == 1201 || i_elementId == 1203 || i_elementId == 1205) {
                            // This list also includes 1203 and 1205, which toByteArray leaves
                            // unscaled.
                            f /= 1000;
                        }
                        else if (i_elementId == 421) {
                            f /= 10;
                        }
                        else if (i_elementId == 403 || i_elementId == 405) {
                            f *= 10;
                        }
                        else if (i_elementId == 1401 || i_elementId == 1403) {
                            f = Math.round(f / 10);
                        }
                        // StringBuffer.append(float) writes the float form, so a rounded 25
                        // appears as "25.0".
                        buffer.append(f);
                        buffer.append('\n');
                        hasSingleElement = true;
                    }
                    catch (NumberFormatException nfe) {
                        // A parse failure still ends the search through the break below, so that
                        // station gets 9999 even if a later element would have parsed.
                        hasSingleElement = false;
                    }
                    // The first element whose type matches ends the search, whether or not it
                    // parsed.
                    break;
                }
                else if (elementDataType == 2) {
                    short s = 0;
                    try {
                        s = Short.parseShort(currentE.getValue());
                        buffer.append(s);
                        buffer.append('\n');
                        hasSingleElement = true;
                    }
                    catch (NumberFormatException nfe) {
                        hasSingleElement = false;
                    }
                    break;
                }
                else if (elementDataType == 1) {
                    byte b = 0;
                    try {
                        b = Byte.parseByte(currentE.getValue());
                        buffer.append(b);
                        buffer.append('\n');
                        hasSingleElement = true;
                    }
                    catch (NumberFormatException nfe) {
                        hasSingleElement = false;
                    }
                    break;
                }
                else if (elementDataType == 3) {
                    int integer = 0;
                    try {
                        integer = Integer.parseInt(currentE.getValue());
                        buffer.append(integer);
                        buffer.append('\n');
                        hasSingleElement = true;
                    }
                    catch (NumberFormatException nfe) {
                        hasSingleElement = false;
                    }
                    break;
                }
                else if (elementDataType == 4) {
                    long l = 0;
                    try {
                        l = Long.parseLong(currentE.getValue());
                        buffer.append(l);
                        buffer.append('\n');
                        hasSingleElement = true;
                    }
                    catch (NumberFormatException nfe) {
                        hasSingleElement = false;
                    }
                    break;
                }
            }
            // A station with no usable element still gets a value line, so each station has the
            // same number of fields.
            if (!hasSingleElement) {
                buffer.append("9999\n");
            }
        }
        try {
            resultByteArray = buffer.toString().getBytes(CHARSET_NAME);
        }
        catch (UnsupportedEncodingException ue) {
            System.err.println(getAbsoluteDataName() + " 字符集转换异常");
            throw new UnsupportedEncodingException("UnsupportedEncodingException thrown in GridData.toByteArray(): "
                + getAbsoluteDataName());
        }
        return resultByteArray;
    }

    @Override
    public void clear() {
        // Drops the station data. Each serializer turns the null back into an empty map, and
        // loadByteArray starts a new one.
        stationDataMap = null;
    }

    @Override
    public String toString() {
        // Summarizes the header fields and the number of stations without listing any element
        // values.
        StringBuffer buffer = new StringBuffer();
        buffer.append("数据头开始:\n");
        buffer.append(" type = ");
        buffer.append(getType());
        buffer.append(" familyName = ");
        buffer.append(getFamilyName());
        buffer.append(" description = ");
        buffer.append(getDescription() + "\n");
        buffer.append(" level = ");
        buffer.append(getLevel());
        buffer.append(" levelDescription = ");
        buffer.append(getLevelDescription());
        buffer.append(" dataTime = ");
        buffer.append(getDataTime());
        buffer.append(" timezone = ");
        buffer.append(getTimezone());

        // A cleared instance shows a note in place of the station count.
        if (stationDataMap != null) {
            buffer.append(" 站点数: " + stationDataMap.size());
        }
        else {
            buffer.append("数据区为空");
        }

        return buffer.toString();
    }
}

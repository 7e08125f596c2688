/*
 * Parses an AWX satellite image, held in a file or a byte array, into its image size, latitude and
 * longitude bounds, a 1024-entry calibration table, per-pixel colour indices and calibrated float
 * values. The file overload reads all the bytes and passes them to the byte-array overload. That
 * overload walks a little-endian ByteBuffer through a fixed 104-byte header, the calibration
 * table, a variable filler block and then width × height pixel bytes. Results stay in the instance
 * fields and are read through the getters after a true return, while a false return can leave some
 * fields already overwritten.
 */
package cn.gov.dalberen.cimiss.gds.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AWXData {
    private short imageWidth;
    private short imageHeight;
    private float maxLatitude;
    private float minLatitude;
    private float minLongitude;
    private float maxLongitude;

    /**
     * These arrays stay null until loadByteArray reaches each stage, and the getters hand out the
     * stored arrays themselves, so changes a caller makes are seen by this object.
     */
    int[] calibrationArray = null;
    byte[] colorIndexArray = null;
    float[] dataArray = null;

    public AWXData() {
        imageWidth = 0;
        imageHeight = 0;
        setMaxLatitude(0.0f);
        setMinLatitude(0.0f);
        setMinLongitude(0.0f);
        setMaxLongitude(0.0f);
    }

    public short getImageWidth() {
        return this.imageWidth;
    }

    public void setImageWidth(short width) {
        this.imageWidth = width;
    }

    public short getImageHeight() {
        return this.imageHeight;
    }

    public void setImageHeight(short height) {
        this.imageHeight = height;
    }

    public float getMaxLatitude() {
        return maxLatitude;
    }

    public void setMaxLatitude(float maxLatitude) {
        this.maxLatitude = maxLatitude;
    }

    public float getMinLatitude() {
        return minLatitude;
    }

    public void setMinLatitude(float minLatitude) {
        this.minLatitude = minLatitude;
    }

    public float getMinLongitude() {
        return minLongitude;
    }

    public void setMinLongitude(float minLongitude) {
        this.minLongitude = minLongitude;
    }

    public float getMaxLongitude() {
        return maxLongitude;
    }

    public void setMaxLongitude(float maxLongitude) {
        this.maxLongitude = maxLongitude;
    }

    public int[] getCalibrationArray() {
        return calibrationArray;
    }

    public byte[] getColorIndexArray() {
        return colorIndexArray;
    }

    public float[] getDataArray() {
        return dataArray;
    }

    /**
     * 读取AWX文件，解析文件信息、定标表、颜色索引数据、输出数据
     *
     * @param fileName AWX文件名
     * @return true：成功，false：失败
     */
    public boolean loadByteArray(String fileName) {

        // File.length() is 0 both for an empty file and for a path that does not exist, so both
        // cases return false before any stream is opened.
        File file = new File(fileName);
        long fileLength = file.length();
        if (fileLength == 0) {
            return false;
        }

        byte[] image = null;
        // file input stream, closed when the block ends
        try (FileInputStream fileInputStream = new FileInputStream(file)) {

            // read image into buffer array
            image = new byte[(int) fileLength];
            fileInputStream.read(image, 0, (int) fileLength);

        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        // All parsing is delegated, so loading a file gives the same result as passing its bytes
        // directly.
        return loadByteArray(image);

    }

    /**
     * Returns false for null or fewer than 2152 bytes, which is 104 header bytes plus 1024
     * two-byte calibration entries, so no read up to the filler block can run past the end.
     */
    public boolean loadByteArray(byte[] dataBytes) {

        // 至少要保证有文件头
        if (dataBytes == null || dataBytes.length < 2152)
            return false;

        ByteBuffer byteBuffer = ByteBuffer.wrap(dataBytes, 0, dataBytes.length);
        // Every multi-byte header field and calibration entry is little-endian; with the default
        // big-endian order each short would come out byte-swapped.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byte[] sat96FileName = new byte[12];// 卫星数据文件名
        byteBuffer.get(sat96FileName, 0, 12);
        // Reads whose value is discarded still advance the position, so removing one shifts every
        // later field by two bytes.
        byteBuffer.getShort();// 分类号
        byteBuffer.getShort();// 关键字
        byteBuffer.getShort();// 定标表的个数
        // This is the byte count of the block between the calibration table and the pixels, and it
        // is checked only after the table has been consumed.
        short fillingSize = byteBuffer.getShort();// 填充数的个数
        imageWidth = byteBuffer.getShort();// 图象宽度
        byteBuffer.getShort();
        imageHeight = byteBuffer.getShort();// 图象高度
        byteBuffer.getShort();// 备用
        byteBuffer.getShort();
        byte[] sat2004ByteArray = new byte[8];// 2004文件名
        byteBuffer.get(sat2004ByteArray, 0, 8);
        byteBuffer.getShort();// 分割线
        byte[] satelliteNameByteArray = new byte[8];// 卫星名
        byteBuffer.get(satelliteNameByteArray, 0, 8);
        byteBuffer.getShort();// 陆海表
        byteBuffer.getShort();// 卫星类型
        byteBuffer.getShort();// 数据类型
        byteBuffer.getShort();// 偏度因子
        byteBuffer.getShort();// 备用
        short channel = byteBuffer.getShort();// 通道号

        byteBuffer.getShort();// 投影方式
        byteBuffer.getShort();// 插值采数方法
        byteBuffer.getShort();// 投影参数，经度
        byteBuffer.getShort();// 投影参数，无用
        byteBuffer.getShort();// 标准经度
        byteBuffer.getShort();
        short northBoundary = byteBuffer.getShort();// image的北边界
        short southBoundary = byteBuffer.getShort();// image的南边界
        short westBoundary = byteBuffer.getShort();// image的西边界
        short eastBoundary = byteBuffer.getShort();// image的东边界

        byteBuffer.getShort();// 最大网格x
        byteBuffer.getShort();// 最大网格y
        byteBuffer.getShort();// 定位网格x
        byteBuffer.getShort();// 定位网格y
        byteBuffer.getShort();// 象素经度差
        byteBuffer.getShort();// 象素纬度差
        byteBuffer.getShort();// 象素东向偏移
        byteBuffer.getShort();// 象素南向偏移
        byteBuffer.getShort();
        byteBuffer.getShort();
        byteBuffer.getShort();
        byteBuffer.getShort();

        // Bounds are stored in hundredths of a degree, so a raw 5500 becomes 55.0.
        setMaxLatitude(northBoundary / 100f);
        setMinLatitude(southBoundary / 100f);
        setMinLongitude(westBoundary / 100f);
        setMaxLongitude(eastBoundary / 100f);

        // 1024
        calibrationArray = new int[1024];// 定标表数据
        // The table consumes exactly 2048 bytes, which the 2152-byte minimum already covers.
        for (int i = 0; i < calibrationArray.length; i++) {
            calibrationArray[i] = byteBuffer.getShort();
            // 如果是负数，则转换为无符号整数
            if (calibrationArray[i] < 0) {
                // Entries are unsigned 16-bit values read as signed shorts, and adding 65536
                // restores them, e.g. a raw -1 becomes 65535.
                calibrationArray[i] += 65536;
            }
        }

        // A negative count, or one larger than what is left, would make the following get throw,
        // so such input fails the load instead.
        if (fillingSize < 0 || fillingSize > byteBuffer.remaining()) {
            return false;
        }
        byte[] fillingByteArray = new byte[fillingSize];// 填充数
        byteBuffer.get(fillingByteArray, 0, fillingSize);

        // Width and height are signed shorts, each at most 32767, so their product fits in an int.
        if (imageWidth < 0 || imageHeight < 0) {
            return false;
        }
        int pixelCount = imageWidth * imageHeight;
        if (pixelCount > byteBuffer.remaining()) {
            return false;
        }

        colorIndexArray = new byte[pixelCount];// 颜色索引数据
        byteBuffer.get(colorIndexArray, 0, pixelCount);

        // 将颜色索引数据转换成输出数据
        dataArray = new float[pixelCount];
        for (int i = 0; i < dataArray.length; i++) {
            // Bytes are signed, and adding 256 maps e.g. -56 to 200, so indices range from 0 to
            // 255.
            int colorIndex = colorIndexArray[i];
            if (colorIndex < 0) {
                colorIndex += 256;
            }
            // For channels other than 4, consecutive indices sit four table entries apart (200 →
            // entry 800, then /100); for channel 4, every four indices share one entry (200 →
            // entry 50). Both stay inside the table because 255 × 4 = 1020.
            if (channel != 4) {
                dataArray[i] = calibrationArray[colorIndex * 4] / 100f; // temperature
            } else {
                dataArray[i] = calibrationArray[colorIndex / 4] / 100f; // temperature
            }

        }

        return true;
    }
}

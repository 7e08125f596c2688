/*
 * Downloads into a matching local directory every file of one remote GDS directory whose name
 * falls between a start and an end name given on the command line. main parses the arguments, sets
 * the static saveAsDiamond flag and builds the service. downloadData lists and sorts the remote
 * names, and downloadSingleData fetches each one, optionally passing the bytes through
 * convertMDFSToDiamond before writing them. Files already present locally are skipped, so a
 * repeated run only fetches what is missing.
 */
package cn.gov.dalberen.cimiss.gds.main;

import cn.gov.dalberen.cimiss.gds.bean.GridData;
import cn.gov.dalberen.cimiss.gds.bean.StationData;
import cn.gov.dalberen.cimiss.gds.client.DataBlock;
import cn.gov.dalberen.cimiss.gds.client.GDSDataService;
import cn.gov.dalberen.cimiss.gds.config.GDSClientConfig;
import cn.gov.dalberen.cimiss.gds.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Title: GDSFileDownloader</p>
 * <p>Description: 批量下载GDS存储的数据文件</p>
 */

public class GDSFileDownloader 
{
	/**
	 * 下载的文件是否按照钻石格式存储
	 */
	private static boolean saveAsDiamond = false;
	
	/**
	 * Returns the input unchanged when the flag is off, when it is shorter than six bytes (four
	 * magic bytes plus a two-byte type), when it lacks the mdfs magic, or when the type is not
	 * handled. Otherwise it returns the legacy-format bytes, or null if conversion throws.
	 * Example: bytes 4 and 5 equal to 0x01 0x00 read as little-endian short 1, which takes the
	 * station branch.
	 */
	private static byte[] convertMDFSToDiamond(byte[] mdfs)
	{
		if (!saveAsDiamond)
		{
			return mdfs;
		}
		if (mdfs == null || mdfs.length < 6)
		{
			return mdfs;
		}
		// 判断字头是否为mdfs
		if (mdfs[0] != 'm' || mdfs[1] != 'd' || mdfs[2] != 'f' || mdfs[3] != 's')
		{
			return mdfs;
		}
		// 获取数据类型
		ByteBuffer byteBuffer = ByteBuffer.wrap(mdfs,4,mdfs.length-4);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		int dataType = byteBuffer.getShort();
		// 仅支持部分数据类型
		if (dataType != 1 
		&& dataType != 2 
		&& dataType != 3
		&& dataType != GridData.SCALAR 
		&& dataType != GridData.VECTOR)
		{
			return mdfs;
		}
		byte[] result = null;
		// 格点数据转钻石格式
		if (dataType == GridData.SCALAR || dataType == GridData.VECTOR)
		{
			GridData gridData = new GridData();
			gridData.loadByteArray(mdfs);
			try
			{
				result = gridData.toByteArrayForLegacySystem();
			}
			catch (Exception e)
			{
				// Null tells the caller the conversion failed, and the caller then writes no file.
				result = null;
			}
		}
		// 站点数据转钻石格式
		else if (dataType == 1 
		|| dataType == 2 
		|| dataType == 3)
		{
			StationData stationData = new StationData();
			stationData.loadByteArray(mdfs);
			try
			{
				result = stationData.toByteArrayForLegacySystem();
			}
			catch (Exception e)
			{
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links, so a name such as
	 * ../x under /data/out resolves to /data/x and is rejected. The added trailing separator keeps
	 * a sibling such as /data/outer from passing as inside /data/out. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideDirectory(File directory, File file)
	{
		try
		{
			String base = directory.getCanonicalPath();
			if (!base.endsWith(File.separator))
			{
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * 下载指定文件名称的数据,控制台输出下载数据名称和下载花费时间
	 * @param dataService GDS数据服务
	 * @param localDataPath 本地存放目录
	 * @param remoteDataPath GDS数据目录名称
	 * @param dataName 数据名称
	 */
	private static void downloadSingleData(GDSDataService dataService, 
			String localDataPath, String remoteDataPath, String dataName)
	{
    	// 初始化本地存放路径
        File localDirectory = new File(localDataPath);
        // 不存在则创建
        if (!localDirectory.exists())
        {
        	localDirectory.mkdirs();
        }
        // 本地存放文件信息
        File localDataFile = new File(localDataPath+"/"+dataName);
        // 数据文件须位于本地存放目录之内
        if (!isInsideDirectory(localDirectory, localDataFile))
        {
        	System.err.println("Invalid dataName: " + dataName);
        	return;
        }
        
        // 本地已存在则跳过
        if (localDataFile.exists())
        {
        	// Existing files are never overwritten, which lets an interrupted batch be rerun and
        	// pick up where it stopped.
        	return;
        }
        // 开始下载
        long beforeDownloadTime, afterDownloadTime; 
        // The timing covers the network fetch, the optional conversion and the file write.
        beforeDownloadTime = System.currentTimeMillis();
        
		DataBlock.ByteArrayResult bytesBlock = dataService.getData(
				remoteDataPath, dataName);
		// 服务器或者网络故障情况下
		if (bytesBlock == null) 
		{
			// A null result from a server or network fault is dropped without a message, and the
			// batch moves on to the next name.
			return;
		}
		// 正确读取数据情况下
		if (bytesBlock.getErrorCode() == 0) 
		{
			try 
			{
				byte[] bytes = bytesBlock.getByteArray().toByteArray();
				// 按需转为钻石格式存储
				byte[] diamond = convertMDFSToDiamond(bytes);
				// A failed conversion writes no file, so that a later run downloads it again.
				if (diamond == null)
				{
					System.err.println("Failed to convert to Diamond: " + localDataPath + "/" + dataName);
					return;
				}
				try (FileOutputStream out = new FileOutputStream(localDataFile))
				{
				    out.write(diamond);
				}

				afterDownloadTime = System.currentTimeMillis();
				// chunksize reports the length of the downloaded bytes, not of the converted bytes
				// that were written.
				System.out
						.println("Successfully download file: " + localDataPath
								+ "/" + dataName + " chunksize:"
								+ bytes.length + " time elapsed:"
								+ (afterDownloadTime - beforeDownloadTime)
								+ " ms");
			} 
			catch (IOException e) 
			{
				System.err.println("IOException occurs when creating local file: "
						+ localDataPath + "/" + dataName + " "+e.toString());
				return;
			}
		} else 
		{
			System.err.println("getData errorCode: " + bytesBlock.getErrorCode()
					+ " errorMessage: " + bytesBlock.getErrorMessage());
		}
	}
    
	/**
	 * 实现批量下载一段时间的数据,控制台输出下载数据名称和下载花费时间
	 * @param dataService GDS数据服务
	 * @param localDataPath 本地存放目录
	 * @param remoteDataPath GDS数据目录名称
	 * @param startDataName 开始数据名称
	 * @param endDataName 结束数据名称
	 */
	private static void downloadData(GDSDataService dataService, 
			String localDataPath, String remoteDataPath, 
			String startDataName, String endDataName)
	{
    	ArrayList <String> dataNameList = new ArrayList <String>();
    	DataBlock.MapResult mapResult = dataService
		.getFileList(StringUtil.normalizePath(remoteDataPath));
    	if (mapResult == null) 
    	{
    		return;
    	}
		if (mapResult.getErrorCode() == 0) 
		{
			Map<String, String> dataNameAndTypeMap = mapResult.getResultMap();
			Iterator<String> iter = dataNameAndTypeMap.keySet().iterator();
			while (iter.hasNext()) 
			{
				String dataName = iter.next();
				// Entries typed D are directories and are left out; every other type is kept as a
				// candidate.
				String dataType = dataNameAndTypeMap.get(dataName);
				// 跳过目录
				if (dataType.compareTo("D") != 0)
				{
					dataNameList.add(dataName);
				}
			}
			if (dataNameList.isEmpty())
			{
				System.out.println("Empty remoteDataPath: "+ remoteDataPath);
				return;
			}
			// Names are sorted and bounded as plain strings, and both bounds are inclusive. With
			// start 20150606000000 and end 20150606120000, the name 20150606060000.024 first
			// differs from the end at the ninth character, '0' against '1', so it is kept.
			Collections.sort(dataNameList);
			for (int i = 0; i < dataNameList.size(); i++)
			{
				if (dataNameList.get(i).compareTo(startDataName) >= 0
				&& dataNameList.get(i).compareTo(endDataName) <= 0)
				{
					// Files go under the local path plus the remote path, mirroring the remote
					// layout; for example, out and A/B give out/A/B/name.
					downloadSingleData(dataService, localDataPath+"/"+remoteDataPath, 
							remoteDataPath, dataNameList.get(i));
				}
			}
		} 
		else 
		{
			System.err.println("getFileList errorCode: "
					+ mapResult.getErrorCode() + " errorMessage: "
					+ mapResult.getErrorMessage() + " 程序结束");
			return;
		}
	}

	public static void main(String args[]) 
	{
		// java -jar GDSJavaClient.jar GDSServerIP GDSServerPort localDataPath remoteDataPath startDataName endDataName Diamond
		// ......本地存储路径 GDS服务器上所在目录 开始时刻 结束时刻 是否以钻石格式存储数据
		// java -jar GDSJavaClient.jar 10.32.8.164 8080 C:/ECMWF_HR_PRESSURE/NEW/ ECMWF_HR/TMP/850 20150606000000 20150606120000
		// java -jar GDSJavaClient.jar 10.32.8.164 8080 D:/ECMWF_HR_PRESSURE/NEW/ SURFACE/PLOT_10MIN 20151010000000 20151010120000 Diamond
		if (args.length < 6)
		{
            // Six arguments are required; the seventh, the format switch, is optional.
            System.err.println("Missing operand, please input: " +
            		"java -jar GDSJavaClient.jar GDSServerIP GDSServerPort localDataPath remoteDataPath startDataName endDataName");
            return;
		}
		// 参数1 GDS服务IP
		String GDSServerIP = args[0];
		// 参数2 GDS服务端口号
		int GDSServerPort = 8080;
		try
		{
			// An unparseable port is reported, and the default 8080 is used instead.
			GDSServerPort = Integer.parseInt(args[1]);
		}
		catch (NumberFormatException e)
		{
			System.err.println("Invalid GDSServerPort(非法GDS端口号) "+args[1]);
		}
		// 参数3 本地存放路径
        String localDataPath = StringUtil.normalizePath(args[2]);
		// 参数4 GDS目录名称 ECMWF_HR/TMP/850 
		String remoteDataPath = StringUtil.normalizePath(args[3]);
		// 参数5 开始时刻 一般格式20150606000000
		String startDataName = args[4];
		// 参数6 结束时刻 一般格式20150606120000
		String endDataName = args[5];
		// 参数7 是否存储为钻石格式
		if (args.length >= 7)
		{
			// Any casing of diamond turns conversion on, and any other seventh argument leaves it
			// off. The flag is set before downloadData runs, since convertMDFSToDiamond reads it
			// for every file.
			if (args[6].compareToIgnoreCase("diamond") == 0)
			{
				saveAsDiamond = true;
			}
		}
		
		// gds客户端配置初始化 
		GDSClientConfig.init();
		
		// GDSServerIP为GDS服务器的IP地址
		GDSDataService dataService = new GDSDataService(GDSServerIP, GDSServerPort);
		
    	downloadData(dataService, localDataPath, remoteDataPath, 
    			startDataName, endDataName);
	}
}

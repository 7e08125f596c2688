/*
 * Walks through the GDS client calls as a command-line demo: it looks up the newest name matching
 * a filter in a grid directory, then downloads and parses that file. It repeats the same for a
 * surface station directory, lists a directory, and finally uploads a local file. The static
 * directory, filter and fileName fields are shared by the steps, and each step overwrites them
 * before its call. Every remote result is checked first for null, which the messages treat as an
 * IO failure, and then for a non-zero error code.
 */
package cn.gov.dalberen.cimiss.gds.main;

import cn.gov.dalberen.cimiss.gds.bean.GridData;
import cn.gov.dalberen.cimiss.gds.bean.StationData;
import cn.gov.dalberen.cimiss.gds.client.DataBlock;
import cn.gov.dalberen.cimiss.gds.client.GDSDataService;
import cn.gov.dalberen.cimiss.gds.config.GDSClientConfig;
import cn.gov.dalberen.cimiss.gds.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * <p/>
 * Title: Example
 * </p>
 * <p/>
 * Description: 完整调用示例
 * </p>
 */

public class Example {
	/**
	 * Starting remote directory and name pattern; both are reassigned later for the surface step
	 * and the listing, so these values only hold for the first request.
	 */
	private static String directory = "ECMWF_HR/TMP/850";
	private static String filter = "*.024";
	/**
	 * Set from each newest-name lookup and read by the getData call that follows; at the end it is
	 * reused as the local path of the file to upload.
	 */
	private static String fileName;

	/**
	 * Runs the remote calls in order: newest grid file, newest surface file, a directory listing,
	 * then the write of a local file to ECMWF_HR/TMP/850/. Any null result or non-zero error code
	 * ends the program, so later steps never run on a failed earlier one.
	 */
	public static void main(String args[]) {

		// gds客户端配置初始化
		GDSClientConfig.init();

		// GDSServerIP为GDS服务器的IP地址, 可由参数1给出
		String GDSServerIP = args.length >= 1 ? args[0] : "10.32.8.164";
		// GDSServerPort为GDS服务监听端口, 可由参数2给出
		int GDSServerPort = 8080;
		// A port that fails to parse is reported, but the run continues with the default 8080.
		if (args.length >= 2) {
			try {
				GDSServerPort = Integer.parseInt(args[1]);
			} catch (NumberFormatException e) {
				System.err.println("Invalid GDSServerPort(非法GDS端口号) " + args[1]);
			}
		}
		GDSDataService dataService = new GDSDataService(GDSServerIP, GDSServerPort);

		// 测试GDSDataService.getLatestDataName()和GDSDataService.getData()
		// 获取最新ECMWF_HR温度850hPa.024时次的数据
		// 测试getLatestDataName()

		DataBlock.StringResult stringBlock = dataService
				.getLatestDataName(directory, filter);
		if (stringBlock == null) {
			System.err.println("getLatestDataName读取GDS服务器发生IO异常,程序结束");
			return;
		}
		// Only error code 0 counts as success; the returned name is kept in fileName for the
		// download below.
		if (stringBlock.getErrorCode() == 0) {
			fileName = stringBlock.getName();
			System.out.println(directory + " " + filter + " 最新时刻数据名称: "
					+ fileName);
		} else {
			System.err.println("getLatestDataName errorCode: "
					+ stringBlock.getErrorCode() + " errorMessage: "
					+ stringBlock.getErrorMessage() + " 程序结束");
			return;
		}

		// 测试GDSDataService.getData()
		// directory 为实体文件所在目录
		// fileName 为最新的ECMWF_HR温度850hPa.024文件数据名称

		DataBlock.ByteArrayResult bytes = dataService.getData(directory,
				fileName);
		if (bytes == null) {
			System.err.println("getData读取GDS服务器发生IO异常,程序结束");
			return;
		}
		if (bytes.getErrorCode() == 0) {
			System.out.println("成功读取数据 " + directory + "/" + fileName
					+ " 总字节数: " + bytes.getByteArray().toByteArray().length);
		} else {
			System.err.println("getData errorCode: " + bytes.getErrorCode()
					+ " errorMessage: " + bytes.getErrorMessage() + " 程序结束");
			return;
		}

		// 格点数据结构化
		GridData gridData = new GridData();
		// The header is printed only when parsing succeeds; a failed parse prints nothing, and the
		// run still goes on to the surface step.
		if (gridData.loadByteArray(bytes.getByteArray().toByteArray())) {
			System.out.println("数据头信息:\n" + gridData.toString());
		}
		
    	// 测试GDSDataService.getLatestDataName()和GDSDataService.getData()
    	// 获取最新地面实况数据
    	// 测试getLatestDataName()

		directory = "SURFACE/PLOT_10MIN";
		filter = "*.000";
    	// Same lookup-then-download sequence as above, now against the surface directory, with the
    	// shared fields reassigned first.
    	stringBlock = dataService.getLatestDataName(directory, filter);
    	if (stringBlock == null)
    	{
    		System.err.println("getLatestDataName读取GDS服务器发生IO异常,程序结束");
    		return;
    	}
    	if (stringBlock.getErrorCode() == 0)
    	{
    		fileName = stringBlock.getName();
    		System.out.println(directory+" "+filter+" 最新时刻数据名称: "+fileName);
    	}
    	else
    	{
    		System.err.println("getLatestDataName errorCode: "+stringBlock.getErrorCode()
    				+" errorMessage: "+stringBlock.getErrorMessage()+" 程序结束");
    		return;
    	}

    	// 测试GDSDataService.getData()
    	// directory 为实体文件所在目录
    	// fileName 为最新的地面实况数据名称
    	
    	bytes = dataService.getData(directory, fileName);
    	if (bytes == null)
    	{
    		System.err.println("getData读取GDS服务器发生IO异常,程序结束");
    		return;
    	}
    	if (bytes.getErrorCode() == 0)
    	{
    		System.out.println("成功读取数据 "
    		+ directory
    		+ "/" 
    		+ fileName
    		+" 总字节数: "
    		+ bytes.getByteArray().toByteArray().length);
    	}
    	else
    	{
    		System.err.println("getData errorCode: "+bytes.getErrorCode()
    				+" errorMessage: "+bytes.getErrorMessage()+" 程序结束");
    		return;
    	}
    	
    	// 站点数据结构化
    	StationData stationData = new StationData();
    	// Station bytes are parsed by StationData rather than GridData; as with the grid step, a
    	// failed parse prints nothing.
    	if (stationData.loadByteArray(bytes.getByteArray().toByteArray()))
    	{
    		System.out.println("数据头信息:\n"+stationData.toString());
    	}

		// 测试GDSDataService.getFileList()
		// 测试目录为ECMWF_HR/TMP
		directory = "ECMWF_HR/TMP";
		// The path is normalized before listing; the result maps each entry name to a type string,
		// printed as name -> type.
		DataBlock.MapResult mapBlock = dataService.getFileList(StringUtil
				.normalizePath(directory));
		if (mapBlock == null) {
			System.err.println("getFileList读取GDS服务器发生IO异常,程序结束");
			return;
		}
		if (mapBlock.getErrorCode() == 0) {
			// 显示返回结果
			System.out.println("下面显示列目录结果");
			Map<String, String> dataNameAndTypeMap = mapBlock.getResultMap();
			Iterator<String> iter = dataNameAndTypeMap.keySet().iterator();
			while (iter.hasNext()) {
				String dataName = iter.next();
				System.out.println(dataName + " -> "
						+ dataNameAndTypeMap.get(dataName));
			}
		} else {
			System.err.println("getFileList errorCode: "
					+ mapBlock.getErrorCode() + " errorMessage: "
					+ mapBlock.getErrorMessage() + " 程序结束");
			return;
		}

		// 读取本地实体文件到字节数组

		// 待写入的本地文件, 可由参数3给出
		fileName = args.length >= 3 ? args[2] : "C:/JavaProjects/GDSJavaClient/17112708.024";
		// File.length() returns 0 for a missing file, so the check below rejects both a missing
		// and an empty file before any read.
		File file = new File(fileName);
		long fileSize = file.length();
		if (!file.exists() || fileSize == 0) {
			System.err.println("待写入的文件不存在或者大小为0,程序退出");
			return;
		}
		byte[] fileImage = null;
		// 读取文件到字节数组
		try (FileInputStream in = new FileInputStream(file)) {
			// 一下子申请到相应大小字节数组
			fileImage = new byte[(int) fileSize];
			// 一次读完
			in.read(fileImage, 0, (int) fileSize);
		} catch (FileNotFoundException e) {
            System.err.println("读取文件 "+fileName+" 到字节数组时发生异常 "+e.toString());
		} catch (IOException e) {
            System.err.println("读取文件 "+fileName+" 到字节数组时发生异常 "+e.toString());
		}

		// 测试GDSDataService.writeByteArray()
		// 写入GDS服务器的路径为 ECMWF_HR/TMP/850/ 加本地文件名
		String url = "ECMWF_HR/TMP/850/" + file.getName();
		// writeByteArray reports success as a boolean rather than a result block; failure is only
		// printed, since this is the last step.
		if (dataService.writeByteArray(url, fileImage)) {
			System.out.println("成功写入数据 " + url + " 总字节数: " + fileImage.length);
		} else {
			System.err.println("writeByteArray写入GDS服务器失败 " + url + " 程序结束");
		}
	}
}

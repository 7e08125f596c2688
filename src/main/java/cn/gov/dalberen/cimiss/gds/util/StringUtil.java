package cn.gov.dalberen.cimiss.gds.util;

/**
 * 
 * <h3>字符串工具</h3>
 */
public class StringUtil {

	/**
	 * 规范路径: null 返回 "", 反斜杠改为 "/", 连续的 "/" 合并为一个, 去掉末尾的 "/"。
	 * 例如 "C:\\X\\\\" 与 "C:/X/" 都得到 "C:/X"。
	 * @param path 路径
	 * @return 规范后的路径
	 */
	public static String normalizePath(String path) {
		if (path == null) {
			return "";
		}
		// After the collapse at most one slash trails, so one cut suffices; a lone "/" gives "".
		path = path.replaceAll("[\\\\/]+", "/");
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}
}

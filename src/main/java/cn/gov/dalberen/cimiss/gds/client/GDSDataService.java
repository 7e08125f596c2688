package cn.gov.dalberen.cimiss.gds.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 
 * <h3>GDS 数据访问服务</h3>
 */
public class GDSDataService {

	/**
	 * Fixed at construction and the only state kept between calls, since each request creates and
	 * closes its own HttpClient.
	 */
	private final String basicUrl;
	
	public GDSDataService(String gdsIp, int gdsPort) {
		basicUrl = String.format("http://%s:%d/DataService", gdsIp, gdsPort);
	}
	
	public DataBlock.StringResult getLatestDataName(String directory, String filter) {
		CloseableHttpClient httpClient = HttpClients.createDefault();
		// Empty fileName and url are dropped by getConcateUrl, so only directory and filter go
		// into the query.
		String url = getConcateUrl("getLatestDataName", directory, "", filter, "");
		HttpGet httpGet = new HttpGet(url);
		
		CloseableHttpResponse response = null;
		try {
			// The body is parsed whatever the HTTP status. An IOException from sending or reading
			// is logged, and the method falls through to return null.
			response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			byte[] buf = EntityUtils.toByteArray(entity);
			return DataBlock.StringResult.parseFrom(buf);
		} catch (IOException e) {
			System.err.println("获取最新时刻表时发生HTTP异常 " + e.toString());
		}finally {
			// Runs after the return inside try as well, so the response and client are closed on
			// success and on error.
			try {
				if (response != null) {
					response.close();
				}
				httpClient.close();
			} catch (Exception e) {
				System.err.println("关闭HTTP连接时发生HTTP异常 " + e.toString());
			}
		}
		
		return null;
	}
	
	public DataBlock.ByteArrayResult getData(String directory, String fileName) {
		CloseableHttpClient httpClient = HttpClients.createDefault();
		String url = getConcateUrl("getData", directory, fileName, "", "");
		HttpGet httpGet = new HttpGet(url);
		
		CloseableHttpResponse response = null;
		try {
			response = httpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			
			int statusCode = statusLine.getStatusCode();
			// A non-200 status returns null before the body is read; the finally block still
			// closes both response and client.
			if (statusCode != HttpStatus.SC_OK) {
	            System.err.println("向GDS服务器 " + url + " 发送请求返回值不等于" + HttpStatus.SC_OK + ": " + statusLine);
	            return null;
	        }

			HttpEntity entity = response.getEntity();
			byte[] buf = EntityUtils.toByteArray(entity);
			return DataBlock.ByteArrayResult.parseFrom(buf);
		} catch (IOException e) {
			System.err.println("获取数据时发生HTTP异常 " + e.toString());
		}finally {
			try {
				if (response != null) {
					response.close();
				}
				httpClient.close();
			} catch (Exception e) {
				System.err.println("关闭HTTP连接时发生HTTP异常 " + e.toString());
			}
		}
		
		return null;
	}
	
	public DataBlock.MapResult getFileList(String directory) {
		CloseableHttpClient httpClient = HttpClients.createDefault();
		String url = getConcateUrl("getFileList", directory, "", "", "");
		HttpGet httpGet = new HttpGet(url);
		
		CloseableHttpResponse response = null;
		try {
			response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			byte[] buf = EntityUtils.toByteArray(entity);
			return DataBlock.MapResult.parseFrom(buf);
		} catch (IOException e) {
			System.err.println("获取数据列表时发生HTTP异常 " + e.toString());
		}finally {
			try {
				if (response != null) {
					response.close();
				}
				httpClient.close();
			} catch (Exception e) {
				System.err.println("关闭HTTP连接时发生HTTP异常 " + e.toString());
			}
		}
		
		return null;
	}
	
	/**
	 * 写入byte数组数据
	 * @param url
	 * @param byteArray
	 * @return
	 */
	public boolean writeByteArray(String url, byte[] byteArray) {
		// The destination URL travels as the url parameter of a writeByteArrayDataWithURL request,
		// and the bytes are POSTed to the GDS service itself. Empty directory, fileName and filter
		// are left out of the query.
		String newUrl = getConcateUrl("writeByteArrayDataWithURL", "", "", "", url);
		
		return sendHttpMessage(newUrl, byteArray);
	}
	
	/**
	 * Empty or null parts are left out. Values are URL-encoded, so a value containing "&", "?" or
	 * spaces stays one parameter.
	 */
	private String getConcateUrl(String requestType, String directory, String fileName, String filter, String url) {
		StringBuilder newUrl = new StringBuilder(basicUrl);
		newUrl.append("?" + "requestType=" + requestType);
		if (directory != null && directory.length() > 0) {
			newUrl.append("&directory=" + encode(directory));
		}
		if (fileName != null && fileName.length() > 0) {
			newUrl.append("&fileName=" + encode(fileName));
		}
		if (filter != null && filter.length() > 0) {
			newUrl.append("&filter=" + encode(filter));
		}
		if (url != null && url.length() > 0) {
			newUrl.append("&url=" + encode(url));
		}

		return newUrl.toString();
	}
	
	private static String encode(String value) {
		try {
			// Spaces become "+" and "/" becomes "%2F", so directory "A B/C" is sent as "A+B%2FC".
			// requestType itself is appended without encoding.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 发送Http数据
	 * @param url
	 * @param byteArray 要发送的二进制数据
	 * @return
	 */
	public static boolean sendHttpMessage(String url, byte[] byteArray) {
		  // An empty payload or URL returns false without opening any connection.
		  if (byteArray == null || byteArray.length == 0) 
			  return false;
		
		if (url == null || url.isEmpty()) {
			return false;
		}
		
		CloseableHttpClient client = HttpClients.createDefault();
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("content-type", "application/octet-stream");
		
		HttpResponse response = null;
		HttpEntity entity = null;
		String responseBody = null;
		long start = System.currentTimeMillis();
		int statusCode = HttpStatus.SC_OK;
		StatusLine statusLine = null;

		httpPost.setEntity(new ByteArrayEntity(byteArray));
        // 发起请求并等待响应
        try {
        	response = client.execute(httpPost);
    
            statusLine = response.getStatusLine();
            statusCode = statusLine.getStatusCode();

            // A non-200 status is logged to standard output, not standard error, and yields false.
            if (statusCode != HttpStatus.SC_OK) {
                System.out.println("向GDS服务器发送数据返回值不等于" + HttpStatus.SC_OK + ": " + statusLine);
                return false;
            }
            // The whole entity is read before the client is closed. The printed time covers the
            // request plus this read.
            entity = response.getEntity();
            // 使用EntityUtils
            responseBody = EntityUtils.toString(entity);
            System.out.println("向GDS服务器发送数据成功,发送字节数 " + byteArray.length + " 用时 " + 
            (System.currentTimeMillis() - start) + " 毫秒");
            
        } catch (ClientProtocolException e) {
            // statusLine is still null here if execute itself threw.
            System.err.println("向GDS服务器发送数据出现异常: " + statusLine + " " + e.toString());
            return false;
        } catch (IOException e) {
            System.err.println("向GDS服务器发送数据出现异常: " + statusLine + " " + e.toString());
            return false;
        } catch (Exception e) {
            // This catch-all makes runtime exceptions end in false too, not just I/O ones.
            System.err.println("向GDS服务器发送数据出现异常: " + statusLine + " " + e.toString());
            return false;
        } finally {
        	try {
        		client.close();
				} catch (Exception e) {
					System.err.println("关闭HTTP连接时发生HTTP异常 " + e.toString());
				}
        }

        // Reached only after a 200 response whose body was fully read.
        return true;
	}
}

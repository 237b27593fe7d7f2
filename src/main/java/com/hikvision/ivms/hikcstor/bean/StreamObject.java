/*
 * Treats one object in a bucket as a stream: it is opened, written in chunks and closed over HTTP,
 * and its recorded time ranges can be listed or downloaded. openStream asks the JObjectService for
 * a best node and a stream ID and stores both. writeStream and closeStream then send to that node
 * with that ID, so setjObjectService and openStream have to run first. getStreamListByTimeSegment
 * and downLoadStream go to the service's host instead and need only the service. Each request
 * carries a Date header and an Authorization value that the service computes from the method,
 * date, bucket and request string, and HttpCommonService.httpErrorProcess turns error statuses
 * into exceptions.
 */
package com.hikvision.ivms.hikcstor.bean;

import com.hikvision.ivms.hikcstor.service.HttpCommonService;
import com.hikvision.ivms.hikcstor.service.JObjectService;
import com.hikvision.ivms.hikcstor.utils.XmlParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * 流对象
 * 
 */
public class StreamObject {

	/**
	 * 
	 * 桶名
	 */
	private String bucketName;
	
	/**
	 * 
	 * 流对象名字
	 */
	private String objectName;
	
	/**
	 * 
	 * 流ID
	 */
	private String streamId;
	
	/**
	 * 最优节点
	 */
	private String bestNode;
	
	/**
	 * 需要引入的对象
	 */
	private JObjectService jObjectService;
	
	/**
	 * 下载流使用的连接
	 */
	private HttpURLConnection httpURLConnection;
	
	/**
	 * 构造方法
	 * @param bucketName  桶名
	 * @param objectName  对象名
	 */
	public StreamObject(String bucketName, String objectName){
		// Only the names are set here; jObjectService, bestNode and streamId stay null until
		// setjObjectService and openStream fill them, and the stream calls depend on those values.
		this.bucketName = bucketName;
		this.objectName = objectName;
	}

	/**
	 * <p>打开流</p>
	 * @return
	 * @throws Exception
	 */
	public boolean openStream() throws Exception{
		
		//1、校验入参是否合法（注：这里校验当前对象的jObjectService属性是否为空）
		if(jObjectService == null){
			// This check comes before any other step because every later step in this method calls
			// the service.
			throw new Exception("请设置对象中JObjectService");
		}
		
		//2、通过jObjectService 得到目标节点
		// bestNode is stored because writeStream and closeStream send to this same node instead of
		// the host from getHost.
		bestNode = jObjectService.getBestNode(bucketName, objectName);
		String realHost = new StringBuilder().append("http://").append(bestNode).toString();	  			
				
		String requestStr = new StringBuilder().append(bucketName)
		.append("/").append(objectName).append("?stream").toString();
		
		URL url = new URL(new StringBuilder().append(realHost).append("/")
  					.append(requestStr).toString());
		
		// One Date instance feeds both the Date header and the signature, so the two agree.
		Date date = new Date();
		
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("POST");
		// No body is written, so this POST declares a length of zero.
		conn.setRequestProperty("Content-Length", "0");
		conn.setRequestProperty("Date", date.toGMTString());
		conn.setRequestProperty("Authorization", 
				jObjectService.getAuthorization("POST", 
						  date,
						  bucketName,
						  23,
						  requestStr,
						  null,
						  null,
						  null));
		conn.connect();
		
		// With type "openStream", httpErrorProcess reads StreamID from an OpenStreamResult XML
		// body and throws if the status is 400 or above or the node is missing, so a true return
		// means streamId is set; the connection is disconnected afterwards.
		streamId = HttpCommonService.httpErrorProcess(conn, "openStream");
         
		return true;
	}
	
	/**
	 * 写入流数据
	 * @throws Exception 
	 */
	public void writeStream(byte[] bytes) throws Exception{ 
		
		//请求的流长度不能大于16M
		int size = bytes.length;
		// Worked example: 16777216 bytes gives exactly 16.0 and is accepted, while 16777217 bytes
		// gives just over 16 and is rejected before any connection is opened.
		double sizeMb = ((double)size / 1024 / 1024);
		if(sizeMb > 16){
			throw new Exception("streamTooLarge: please upload lower than 16MB");
		}
		
		Date date = new Date();
		String method = "POST";
		
		String realHost = new StringBuilder().append("http://").append(bestNode).toString();	  			
					
		// The stream ID from openStream becomes a query parameter, for example
		// "b/o?stream&streamid=42", and the request goes to the stored best node.
		String requestStr = new StringBuilder().append(bucketName)
			.append("/").append(objectName).append("?stream&streamid=").append(streamId).toString();
		
		URL url = new URL(new StringBuilder().append(realHost).append("/")
		.append(requestStr).toString());
		
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("Date", date.toGMTString());
		conn.setDoInput(true);
		// Output has to be enabled before getOutputStream is called, or that call throws.
		conn.setDoOutput(true);
		
		// Unlike the other requests, this one passes the body bytes to getAuthorization, so the
		// signature depends on the content being sent.
		conn.setRequestProperty("Authorization", 
				jObjectService.getAuthorization(method,
												date, 
												bucketName, 
												24, 
												requestStr,
												null, 
												bytes,
												null));
		
		//下面写入流内容
		OutputStream outputStream = null;
		// A failed write is printed and thrown; otherwise a server error status turns into an
		// exception in the status check below.
		try{
			outputStream = conn.getOutputStream();
			outputStream.write(bytes);
			outputStream.flush();
		}  catch (Exception ex) {			
			ex.printStackTrace();
			throw ex;
        } finally {
        	if (outputStream != null) {
				outputStream.close();
			}
        }		
		
		// The return value is ignored; for "writeStream" it is null, and only the status check
		// matters.
		HttpCommonService.httpErrorProcess(conn, "writeStream");
	}
	
	/**
	 * <p>获取获取某个时段内的所有流对象列表</p>
	 * @param startTime
	 * @param endTime
	 * @return
	 * @throws Exception 
	 */
	public List<StreamTime> getStreamListByTimeSegment(long startTime, long endTime) throws Exception{
		
		//2、封装请求参数
		Date date = new Date();
		String realHost = jObjectService.getHost();	  			
				
		String requestStr = new StringBuilder().append(bucketName)
		.append("/").append(objectName).append("?timesegment&starttime=").append(startTime)
		.append("&endtime=").append(endTime).toString();
		
		URL url = new URL(new StringBuilder().append(realHost).append("/")
  					.append(requestStr).toString());
		
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Date", date.toGMTString());
		conn.setDoInput(true);
		
		conn.setRequestProperty("Authorization", 
				jObjectService.getAuthorization("GET", 
												date, 
												bucketName, 
												26, 
												requestStr, 
												null, 
												null, 
												null));
		
		// The whole body comes back as one string, which is then re-encoded as UTF-8 bytes and
		// parsed into StreamTime entries.
		String responseStr = HttpCommonService.httpErrorProcess(conn, "getStreamListByTimeSegment");
		
		//1、将字符串转为输入流
		InputStream input = HttpCommonService.stringToInputStream(responseStr);
		
		//2、解析XML获得表体
		return XmlParser.getStreamBeanByXml(input);
	}
	
	/**
	 * <p>inputstream转换为byte[]，然后调用{@link #writeStream(byte[])}</p>
	 * @param in
	 * @throws Exception 
	 */
	public void writeStream(InputStream in) throws Exception{
		
		// available() counts only the bytes that can be read without blocking, so the stream is read
		// to its end.
		byte[] bytes = in.readAllBytes();
		
		//请求的流长度不能大于16M
		int size = bytes.length;
		// The same 16 MB limit as writeStream(byte[]) is applied here, before the nested call.
		double sizeMb = ((double)size / 1024 / 1024);
		if(sizeMb > 16){
			throw new Exception("streamTooLarge: please upload lower than 16MB");
		}
		
		if(in != null){
			in.close();
		}
		
		this.writeStream(bytes);
	}
	
	/**
	 * <p>关闭流对象</p>
	 * @return
	 * @throws Exception
	 */
	public boolean closeStream() throws  Exception{

		// Sends DELETE to the same node with the same stream ID that writeStream uses, which ends
		// the stream that openStream opened.
		String realHost = new StringBuilder().append("http://").append(bestNode).toString();
  		
  		String requestStr = new StringBuilder().append(bucketName)
  					.append("/").append(objectName).append("?stream&streamid=").append(streamId).toString();
  		
  		URL url = new URL(new StringBuilder().append(realHost).append("/")
  					.append(requestStr).toString());
  			
  		Date date = new Date();
  			
  		String method = "DELETE";
  		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod(method);
		// DELETE carries no body here, so the length is declared as zero.
		conn.setRequestProperty("Content-Length", "0");
		conn.setRequestProperty("Date", date.toGMTString());
		conn.setRequestProperty("Authorization", 
										jObjectService.getAuthorization(method, 
																		   date, 
																		   bucketName,  
																		   25, 
																		   requestStr,
																		   null,
																		   null,
																		   null));
		conn.connect();
		
		// Only the status is checked: an error status becomes an exception, and otherwise the
		// method returns true.
		HttpCommonService.httpErrorProcess(conn, "closeStream");
		return true;
		
	}
	
	/**
	 * <p>下载流</p>
	 * @param startTime  开始时间
	 * @param endTime		结束时间
	 * @param outputformat  视频转码格式
	 * @return	InputStream  
	 * @throws Exception
	 */
	public InputStream downLoadStream(long startTime, long endTime, int outputformat) throws Exception{
		
		Date date = new Date();
		
		String method = "GET";
		String realHost = jObjectService.getHost();	  			
			
		// Example: startTime 100, endTime 200 and outputformat 0 give
		// "b/o?stream&starttime=100&endtime=200&outputformat=0".
		String requestStr = new StringBuilder().append(bucketName)
	  					.append("/").append(objectName).append("?stream&starttime=")
	  					.append(startTime).append("&endtime=").append(endTime).append("&outputformat=")
	  					.append(outputformat).toString();
		
		URL url = new URL(new StringBuilder().append(realHost).append("/")
					.append(requestStr).toString());
	  		
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	  	conn.setRequestMethod(method);
	  	// Redirects are not followed, so the first response's Location header can be read; the
	  	// data itself is fetched from that address.
	  	conn.setInstanceFollowRedirects(false);
	  	conn.setRequestProperty("Date", date.toGMTString());
	  	conn.setDoInput(true);
	  		
	  	conn.setRequestProperty("Authorization", 
	  							jObjectService.getAuthorization(method, 
	  															   date, 
	  															   bucketName,
	  															   27, 
	  															   requestStr,
	  															   null,
	  															   null,
	  															   null));
	  	conn.connect();
	  		
	  	//获取重定向地址，再从该地址读取流数据
	  	String redirectUrl = conn.getHeaderField("Location");
	  	
	  	// Location is read before this call because httpErrorProcess disconnects conn. A 3xx
	  	// status is below 400 and passes the check, and the unrecognised type makes the call
	  	// return null.
	  	HttpCommonService.httpErrorProcess(conn, "requetStreamUrl");
	  	
	  	// The second request signs the original date and request string, not the path of the
	  	// redirect URL.
	  	url = new URL(redirectUrl);
  		// Kept in a field rather than a local so that closeHttpURLConnection can disconnect it
  		// after the caller has read the returned stream.
  		httpURLConnection = (HttpURLConnection)url.openConnection();
  		httpURLConnection.setRequestMethod(method);
  		httpURLConnection.setRequestProperty("Date", date.toGMTString());
  		httpURLConnection.setDoInput(true);
		  	
  		httpURLConnection.setRequestProperty("Authorization", 
		  							jObjectService.getAuthorization(method, 
		  															   date, 
		  															   bucketName,
		  															   27, 
		  															   requestStr,
		  															   null,
		  															   null,
		  															   null));

		// getInputStream sends the request. The caller owns the returned stream, and
		// closeHttpURLConnection disconnects the connection afterwards.
		return httpURLConnection.getInputStream();
	}
	
	/**
	 * <p>关闭Stream的HttpurLConnection连接</p>
	 * 
	 */
	public void closeHttpURLConnection(){
		// The field is null until downLoadStream has run, so calling this first does nothing.
		if(httpURLConnection != null){
			httpURLConnection.disconnect();
		}
	}
	
	
	/** <p>Getter method for the field <code>bucketName</code>.</p>
	   *      
	   *  
	   * @return the bucketName
	   */
	public String getBucketName() {
		return bucketName;
	}

	/** <p>Setter method for the field <code>bucketName</code>.</p>
	*      
	*  
	* @param bucketName the bucketName to set
	*/
	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	/** <p>Getter method for the field <code>objectName</code>.</p>
	   *      
	   *  
	   * @return the objectName
	   */
	public String getObjectName() {
		return objectName;
	}

	/** <p>Setter method for the field <code>objectName</code>.</p>
	*      
	*  
	* @param objectName the objectName to set
	*/
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	/** <p>Getter method for the field <code>streamId</code>.</p>
	   *      
	   *  
	   * @return the streamId
	   */
	public String getStreamId() {
		return streamId;
	}

	/** <p>Setter method for the field <code>streamId</code>.</p>
	*      
	*  
	* @param streamId the streamId to set
	*/
	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	/**
	 * <p>节点服务</p>
	 * @param j  
	 */
	public void setjObjectService(JObjectService j) {
		// Must be called before openStream, which throws without it; every request method here
		// calls this service.
		this.jObjectService = j;
	}


}

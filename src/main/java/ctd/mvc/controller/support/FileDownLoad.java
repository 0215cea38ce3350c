/*
 * Streams files produced by services named in the request. Both GET handlers publish the caller's
 * token in the shared context, choose a filename, set Content-disposition and an octet-stream
 * content type, then invoke the named service method through ServiceAdapter with the decoded
 * "body" map as an argument. download passes the response itself as the last argument and leaves
 * all writing to the service. downloadCanRemoter instead writes the bytes the service returns, or
 * those under "data" in the res map, and zips a returned map of byte arrays when the filename ends
 * in "zip". Headers are set before the service runs, and failures are only logged, with no error
 * body written.
 */
package ctd.mvc.controller.support;

import ctd.account.UserRoleToken;
import ctd.mvc.controller.util.UserRoleTokenUtils;
import ctd.net.rpc.util.ServiceAdapter;
import ctd.util.JSONUtils;
import ctd.util.S;
import ctd.util.context.ContextUtils;
import ctd.util.io.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller("fileDownload")
public class FileDownLoad {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileDownLoad.class);
	
	/**
	 * Default suffix when no filename is given; in downloadCanRemoter it is also the filename
	 * ending that selects zip output.
	 */
	public static final String ZIP_SUFFIX = "zip";
	/**
	 * Key in the res map from which downloadCanRemoter reads bytes when the service returns
	 * neither a byte[] nor a Map.
	 */
	public static final String DOWNLOAD_DATA = "data";
	/** 用户代理 **/
	private String UserAgent = "User-Agent";
	/** 火狐浏览器 **/
	private String FireFox = "firefox";
	private String MSIE = "MSIE";
	private String Code_UTF8 = "UTF-8";
	private String Code_ISO8859_1 = "ISO8859-1";
	/** Content-disposition **/
	private String contentDisposition = "Content-disposition";
	/** 文件内容类型 **/
	private String fileContentType = "application/octet-stream";

	/**
	 * 通过任意service生成文件，然后下载；response作为最后一个参数传给service，由service写出文件
	 * @param filename
	 * @param suffix
	 * @param way
	 * @param serviceId
	 * @param method
	 * @param parameters
	 * @param request
	 * @param response
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/**/*.download", method = RequestMethod.GET)
	public void download(@RequestParam(value="filename",required = false) String filename,
							@RequestParam(value="suffix",required = false) String suffix,
							@RequestParam(value="way",required = false) String way,
							@RequestParam("serviceId") String serviceId, 
							@RequestParam("method") String method,
							@RequestParam(value="body",required = false) String parameters,
							HttpServletRequest request, HttpServletResponse response){
		try {
			UserRoleToken token = UserRoleTokenUtils.getUserRoleToken(request);
			ContextUtils.put("$userRoleToken", token);
			ContextUtils.put("user", token);
			// Without a filename, one is built from the current time in milliseconds and the
			// suffix, which defaults to zip.
			if(S.isEmpty(filename)) {
				suffix = S.isEmpty(suffix)?ZIP_SUFFIX : suffix;
				filename = S.join(System.currentTimeMillis() + "", ".", suffix);
			}
			// Browser detection reads the User-Agent header, and a request without that header
			// throws here and ends in the catch. Internet Explorer gets the name URL-encoded with
			// the ISO8859-1 charset; other browsers other than Firefox get it unchanged.
			if(request.getHeader(UserAgent).toLowerCase().indexOf(FireFox) > 0) {
				//解决火狐中文名称乱码问题
				filename = new String(filename.getBytes(Code_UTF8), Code_UTF8);
			} else if(request.getHeader(UserAgent).toUpperCase().indexOf(MSIE) > 0){
				//解决ie中文名称乱码问题
				filename = URLEncoder.encode(filename, Code_ISO8859_1);
			}
			// A way of "inline" displays the file in the browser, and an empty way means
			// attachment. Any other non-empty way adds no Content-disposition header at all.
			if(!S.isEmpty(way)) {
				if(way.equals("inline")) {
					//浏览器直接显示
					response.addHeader(contentDisposition,"inline; filename=" + filename);
				}
			} else {
				response.addHeader(contentDisposition,"attachment; filename=" + filename);
			}
			response.setContentType(fileContentType);
			List<Object> parametersList = new ArrayList<Object>();
			// body is URL-decoded as UTF-8 and parsed as one JSON map, which becomes the service's
			// first argument; without body, the response is the only argument.
			if(!S.isEmpty(parameters)) {
				parameters = URLDecoder.decode(parameters,Code_UTF8);
				parametersList.add(JSONUtils.parse(parameters, Map.class));
			}
			// The response goes last so the service can write the file to it.
			parametersList.add(response);
			// The call's result is discarded; whatever the service writes to the response is the
			// download.
			ServiceAdapter.invokeWithUnconvertedParameters(serviceId, method, parametersList,null,null);
		} catch (Exception e) {
			// Failures are logged with the filename, even after headers were set, and nothing else
			// is sent.
			LOGGER.error("download file:{} failed.", filename, e);
		}finally{
			ContextUtils.clear();
		}
	}
	/**
	 * 通过任意service生成文件，然后下载；service把文件作为byte[]返回，或放到res的data里，
	 * 文件名以zip结尾且返回Map时，将其中各文件打包为zip输出
	 * @param filename
	 * @param suffix
	 * @param way
	 * @param serviceId
	 * @param method
	 * @param parameters
	 * @param requestData
	 * @param request
	 * @param response
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/**/*.downloadCanRemoter", method = RequestMethod.GET)
	public void downloadCanRemoter(@RequestParam(value="filename",required = false) String filename,
							@RequestParam(value="suffix",required = false) String suffix,
							@RequestParam(value="way",required = false) String way,
							@RequestParam("serviceId") String serviceId, 
							@RequestParam("method") String method,
							@RequestParam(value="body",required = false) String parameters,
							@RequestParam(value="reqData",required = false) String requestData,
							HttpServletRequest request, HttpServletResponse response){
		// Declared outside the try so the finally block can close it after the zip branch.
		ZipUtil zipUtil = null;
		try {
			UserRoleToken token = UserRoleTokenUtils.getUserRoleToken(request);
			ContextUtils.put("$userRoleToken", token);
			ContextUtils.put("user", token);
			if(S.isEmpty(filename)) {
				suffix = S.isEmpty(suffix)?ZIP_SUFFIX : suffix;
				filename = S.join(System.currentTimeMillis() + "", ".", suffix);
			}
			if(request.getHeader(UserAgent).toLowerCase().indexOf(FireFox) > 0) {
				//解决火狐中文名称乱码问题
				filename = new String(filename.getBytes(Code_UTF8), Code_UTF8);
			} else if(request.getHeader(UserAgent).toUpperCase().indexOf(MSIE) > 0){
				//解决ie中文名称乱码问题
				filename = URLEncoder.encode(filename, Code_ISO8859_1);
			}
			if(!S.isEmpty(way)) {
				if(way.equals("inline")) {
					//浏览器直接显示
					response.addHeader(contentDisposition,"inline; filename=" + filename);
				}
			} else {
				response.addHeader(contentDisposition,"attachment; filename=" + filename);
			}
			response.setContentType(fileContentType);
			List<Object> parametersList = new ArrayList<Object>();
			if(!S.isEmpty(parameters)) {
				parameters = URLDecoder.decode(parameters,Code_UTF8);
				parametersList.add(JSONUtils.parse(parameters, Map.class));
			}
			// req holds the decoded reqData map, or stays empty when reqData is absent; res starts
			// empty and is passed so the service can put "data" in it.
			Map<String,Object> req = new HashMap<String,Object>();
			Map<String,Object> res = new HashMap<String,Object>();
			byte[] data = null;
			// The output stream is obtained before the service runs and is shared by the zip and
			// raw-byte paths.
			OutputStream out = response.getOutputStream();
			if(!S.isEmpty(requestData)) {
				requestData = URLDecoder.decode(requestData,Code_UTF8);
				req = JSONUtils.parse(requestData, Map.class);
			}
			Object result = ServiceAdapter.invokeWithUnconvertedParameters(serviceId, method, parametersList,req,res);
			// A byte[] result is written as-is. A Map result is written only as a zip when the
			// filename ends in zip, and otherwise nothing is written. Any other result, including
			// null, falls back to a byte[] under res "data".
			if(result!=null && result instanceof byte[]){
				data = (byte[]) result;
			}
			else if(result!=null && result instanceof Map){
				// 文件名以zip结尾时，将返回的多个文件打包为zip输出
				if(!StringUtils.isEmpty(filename) && StringUtils.endsWith(filename, ZIP_SUFFIX)){
					// Each map value must be a byte array; it is wrapped in an in-memory stream
					// under its key and handed to ZipUtil together with the response stream.
					Map<String,byte[]> map = (Map<String,byte[]>)result;
					Map<String,InputStream> files = new HashMap<String,InputStream>();
					for(String key:map.keySet()){
						files.put(key,new ByteArrayInputStream(map.get(key)));
					}
					zipUtil = new ZipUtil(files,out);
					zipUtil.zip();
					out.flush();
				}
			} else {
				// 若是通过res的data返回的数据也支持，数据也是byte类型
				Object dataObj = res.get(DOWNLOAD_DATA);
				if(dataObj != null && dataObj instanceof byte[]) {
					data = (byte[]) dataObj;
				}
			}
			// 流数据返回
			if(data != null) {
				// Copies in 1024-byte chunks; for example, 2500 bytes go out as 1024, 1024 and
				// 452.
				InputStream in =new ByteArrayInputStream(data);
				int readSize = -1;
				byte[] temp = new byte[1024];
				// 将流写入缓冲区等待传输
				while((readSize = in.read(temp)) != -1) {
					out.write(temp, 0, readSize);
				}
				// 刷新输出流
				out.flush();
			}
		} catch (Exception e) {
			// As in download, a failure is only logged, possibly after part of the output was
			// sent.
			LOGGER.error("download file:{} failed.", filename, e);
		}finally{
			// zipUtil exists only if the zip branch ran; the context is cleared on every path.
			if(zipUtil!=null){
				zipUtil.close();
			}
			ContextUtils.clear();
		}
	}
}

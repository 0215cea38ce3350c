/*
 * Stand-in for an application's service that the download endpoints call (bean demo.fileService):
 * it gives the text of body.text (or of req.text) as a file, in each of the ways FileDownLoad takes.
 */
package demo;

import ctd.util.annotation.RpcService;
import ctd.util.context.ContextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class FileService {

	/** 写到交给它的response */
	@RpcService
	public void write(Map<String, Object> body, HttpServletResponse response) throws IOException {
		response.getOutputStream().write(bytes(body));
	}

	/** 作为byte[]返回 */
	@RpcService
	public byte[] bytes(Map<String, Object> body) {
		return String.valueOf(body.get("text")).getBytes(StandardCharsets.UTF_8);
	}

	/** 每个body条目一个文件：名称到内容 */
	@RpcService
	public Map<String, byte[]> files(Map<String, Object> body) {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		for (Map.Entry<String, Object> e : body.entrySet()) {
			files.put(e.getKey(), String.valueOf(e.getValue()).getBytes(StandardCharsets.UTF_8));
		}
		return files;
	}

	/** 把req.text放到res的data里 */
	@SuppressWarnings("unchecked")
	@RpcService
	public void toRes() {
		Map<String, Object> req = (Map<String, Object>) ContextUtils.get("$req");
		((Map<String, Object>) ContextUtils.get("$res")).put("data", bytes(req));
	}
}

/*
 * Accepts multipart uploads posted to any path ending in .uploadForm and answers with a JSON map
 * of code, msg and body. The handler puts the caller's role token into ContextUtils and then calls
 * startUpload. startUpload walks the parsed items in request order, so the dirType and fileName
 * form fields only affect file parts that come after them. Each file part is either sent by RPC to
 * a remote uploader or written under the servlet container's temp directory. Size limits and the
 * default directory come from setters that turn strings such as "5M" into byte counts.
 */
package ctd.mvc.controller.support;

import ctd.account.UserRoleToken;
import ctd.mvc.controller.MVCController;
import ctd.mvc.controller.util.UserRoleTokenUtils;
import ctd.net.rpc.Client;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.S;
import ctd.util.context.ContextUtils;
import ctd.util.exception.CodedBaseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 文件上传服务
 * 
 */
@Controller("mvcFileUpload")
public class FileUploader extends MVCController {

	private static final Logger	LOGGER	= LoggerFactory.getLogger(FileUploader.class);

	/**
	 * Form field whose value, if non-empty, replaces tempDirectory as the dot-separated target
	 * directory.
	 */
	private static final String	DIR_TYPE	= "dirType";
	/**
	 * Form field whose value, read as UTF-8, replaces the generated stored name.
	 */
	private static final String	FILE_NAME	= "fileName";
	/**
	 * 单个文件上传大小上限
	 */
	private long				fileUploadMaxSize;

	/**
	 * Limit in bytes on the whole request, set through setSizeMax; the "20M" default gives 20 *
	 * 1024 * 1024 = 20971520.
	 */
	private long				sizeMax;

	/**
	 * Default dot-separated relative directory, used when no dirType is sent; setTempDirectory
	 * falls back to "temp".
	 */
	private String				tempDirectory;

	/**
	 * Static, so one factory is shared by every request; its threshold is set again on each call.
	 */
	private static DiskFileItemFactory factory = new DiskFileItemFactory();

	/**
	 * RPC service id in "domain.rest" form; while it is null every file is written locally.
	 */
	private String				remoterUploader;

	@RequestMapping(value = "/**/*.uploadForm", method = RequestMethod.POST)
	protected void fileUpload(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Items up to 1048576 bytes (1 MB) are held in memory and larger ones go to disk.
		factory.setSizeThreshold(1048576);
		final ServletFileUpload fileUpload = new ServletFileUpload(factory);
		fileUpload.setHeaderEncoding("UTF-8");
		fileUpload.setSizeMax(sizeMax);
		// Breaking this per-file limit or sizeMax makes parseRequest throw, and startUpload turns
		// that into code 403.
		fileUpload.setFileSizeMax(this.fileUploadMaxSize);
		int code = 200;
		String msg = "Success";
		HashMap<String, Object> res = new HashMap<String, Object>();
		try {
			// A SecurityException raised while resolving the token is answered with NOT_LOGON and
			// "NotLogon" and no body.
			UserRoleToken userRoleToken = UserRoleTokenUtils.getUserRoleToken(request);
			ContextUtils.put("$userRoleToken", userRoleToken);
			ContextUtils.put("user", userRoleToken);
			HashMap<String, Object> rec = startUpload(request, fileUpload);
			// startUpload reports upload failures through an errorInfo map instead of throwing.
			// Its code and msg replace the 200/Success defaults, and errorInfo also stays inside
			// body.
			if (rec.get("errorInfo") != null) {
				HashMap<String, Object> r = (HashMap<String, Object>) rec.get("errorInfo");
				code = (Integer) r.get("code");
				msg = (String) r.get("msg");
			}
			res.put("body", rec);
			res.put("code", code);
			res.put("msg", msg);
		} catch (ctd.security.exception.SecurityException e) {
			res.put("code", ctd.security.exception.SecurityException.NOT_LOGON);
			res.put("msg", "NotLogon");
			LOGGER.error(e.getMessage(), e);
		} catch (Exception e) {
			// Only a CodedBaseException wrapped as the cause yields a coded reply. Any other
			// failure leaves res empty and sets HTTP 500.
			final Throwable t = e.getCause();
			if (t instanceof CodedBaseException) {
				res.put("code", ((CodedBaseException) t).getCode());
				res.put("msg", t.getMessage());
				LOGGER.error(e.getMessage(), e);
			} else {
				LOGGER.error(e.getMessage(), e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		// Runs on every path, so a 500 reply still carries an empty JSON object.
		writeToResponse(response, res);
		ContextUtils.clear();
	}

	/**
	 * Returns a map from each file part's field name to its stored name, plus "path", or an
	 * errorInfo entry on any exception.
	 */
	private HashMap<String, Object> startUpload(HttpServletRequest req, ServletFileUpload fileUpload) {
		HashMap<String, Object> rec = new HashMap<String, Object>();
		String path = tempDirectory;
		String fileName = "";
		try {
			// Form fields and file parts come back in request order; the loop depends on that
			// order for dirType and fileName.
			final List<FileItem> fis = fileUpload.parseRequest(req);
			for (final FileItem fi : fis) {
				if (fi.isFormField()) {
					final String field = fi.getFieldName();
					if (DIR_TYPE.equals(field)) {
						String relPath = fi.getString();
						if (!StringUtils.isEmpty(relPath)) {
							path = relPath;
						}
					}
					if (FILE_NAME.equals(field)) {
						fileName = fi.getString("UTF-8");
					}
					continue;
				}
				// remote comes from the request parameters, not from the multipart fields, and
				// only allows the RPC branch.
				boolean remote = Boolean.parseBoolean(req.getParameter("remote"));
				String fileNewName = "";
				if (StringUtils.isEmpty(fileName)) {
					String name = fi.getName();
					// With no fileName field, the stored name is millis + "_" + list index + "." +
					// extension. For example, at millis 1000 the item at index 2 named "scan.pdf"
					// becomes "1000_2.pdf". The index also counts form fields.
					fileNewName = String.valueOf(System.currentTimeMillis()) + "_" + fis.indexOf(fi) + "."
							+ S.substringAfterLast(name, ".");
				} else {
					// getName keeps only the last path segment, so "a/b/c.txt" is stored as
					// "c.txt". A given fileName stays set for every later file part.
					fileNewName = new File(fileName).getName();
				}
				// Only reachable through a supplied fileName whose last segment is empty; the
				// generated name always contains "_".
				if (StringUtils.isEmpty(fileNewName)) {
					continue;
				}
				if (remoterUploader != null && AppContextHolder.getActiveStore() != null && remote) {
					String currentDomain = AppContextHolder.getName();
					// The remote branch needs a current app name and a dot in remoterUploader.
					if (!S.isEmpty(currentDomain) && StringUtils.contains(remoterUploader, ".")) {
						String domain = S.substringBefore(remoterUploader, ".");
						// Files go remote only when the uploader's domain differs from this app's
						// name. With "store.up", app "web" sends the file by RPC and app "store"
						// writes it locally.
						if (!currentDomain.equals(domain)) {
							InputStream in = fi.getInputStream();
							ByteArrayOutputStream outStream = new ByteArrayOutputStream();
							byte buffer[] = new byte[2048];
							int count = -1;
							// The whole item is copied into memory in 2048-byte chunks before the
							// RPC call.
							while ((count = in.read(buffer, 0, 2048)) != -1) {
								outStream.write(buffer, 0, count);
							}
							// The remote side receives the bytes, the stored name and the still
							// dot-separated relative path.
							Client.rpcInvoke(remoterUploader, "upload",
									new Object[] { outStream.toByteArray(), fileNewName, path });
							rec.put(fi.getFieldName(), fileNewName);
							rec.put("path", path);
							// Returns after the first file sent remotely, so any later items in
							// the request are not processed. Here "path" is the relative path, not
							// a full file path.
							return rec;
						}
					}
				}
				// The base is the container's temp directory (the ServletContext.TEMPDIR
				// attribute), not the web root.
				File tempDir = (File) req.getSession().getServletContext().getAttribute(ServletContext.TEMPDIR);
				// For example, temp dir /t with path "img.user" gives /t/img/user/<name>.
				String filePath = checkDir(tempDir.getPath(), path) + File.separator + fileNewName;
				File file = new File(filePath);
				fi.write(file);
				rec.put(fi.getFieldName(), fileNewName);
				// With several file parts, each adds its own field entry, while "path" keeps the
				// last file's full path.
				rec.put("path", filePath);
			}
		} catch (Exception e) {
			// Every failure, including size-limit and IO errors, becomes code 403 with the
			// exception's message.
			HashMap<String, Object> errorInfo = new HashMap<String, Object>();
			errorInfo.put("code", 403);
			errorInfo.put("msg", e.getMessage());
			rec.put("errorInfo", errorInfo);
			LOGGER.error("exception: " + e.getMessage(),e);
		}
		return rec;
	}

	@SuppressWarnings("rawtypes")
	private void writeToResponse(HttpServletResponse response, HashMap<String, Object> res) {
		response.setContentType("text/html;charset=UTF-8");
		try {
			OutputStreamWriter out = new OutputStreamWriter(response.getOutputStream(), "utf-8");
			JSONUtils.write(out, res);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

	}

	/**
	 * Reads the first run of digits followed by m/M or k/K. "5M" gives 5 * 1024 * 1024 = 5242880
	 * and "512k" gives 524288. A string with no unit letter, such as "100", gives 0.
	 */
	private long getByteSizeFromString(String s) {
		long size = 0;
		String unit = "m";
		final Pattern p = Pattern.compile("(\\d+)([mMkK])");
		final Matcher m = p.matcher(s);
		if (!m.find()) {
			return size;
		}
		if (m.groupCount() == 2) {
			size = Long.parseLong(m.group(1));
			unit = m.group(2).toLowerCase();

			if (unit.equals("m")) {
				size *= 1024 * 1024;
			}

			if (unit.equals("k")) {
				size *= 1024;
			}
		}
		return size;
	}

	/**
	 * Appends each dot-separated segment of path as a nested directory and creates any that are
	 * missing. For example, "a.b" under /t yields /t/a/b.
	 */
	private String checkDir(String webPath, String path) {
		String p[] = path.split("\\.");
		for (int i = 0; i < p.length; i++) {
			webPath += File.separator + p[i];
			File f = new File(webPath);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		return webPath;
	}

	/**
	 * An empty value means "5M", which is 5242880 bytes per file.
	 */
	public void setFileUploadMaxSize(String limitSize) {
		if (StringUtils.isEmpty(limitSize)) {
			limitSize = "5M";
		}
		fileUploadMaxSize = getByteSizeFromString(limitSize);
	}

	/**
	 * An empty value means "20M", which is 20971520 bytes per request.
	 */
	public void setSizeMax(String limitSize) {
		if (S.isEmpty(limitSize)) {
			limitSize = "20M";
		}
		sizeMax = getByteSizeFromString(limitSize);
	}

	public void setTempDirectory(String tempDirectory) {
		if (StringUtils.isEmpty(tempDirectory)) {
			tempDirectory = "temp";
		}
		this.tempDirectory = tempDirectory;
	}

	/**
	 * Leaving this unset keeps every upload local.
	 */
	public void setRemoterUploader(String remoterUploader) {
		this.remoterUploader = remoterUploader;
	}
}

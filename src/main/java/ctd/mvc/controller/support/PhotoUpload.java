/*
 * Accepts photo uploads at POST /uploadPhoto from logged-in users and replies with JSON. Each file
 * part is named with a .jpg or .jpeg ending. If the registry is active and this node is not the
 * config server, the raw bytes go by RPC to the userLoader service. Otherwise the photo is resized
 * to 134x137 JPEG under a web-root directory. A dirType form field with the value "imgDirectory"
 * switches from photoDirectory to imgDirectory, and form fields only affect file parts that follow
 * them.
 */
package ctd.mvc.controller.support;

import ctd.mvc.controller.MVCController;
import ctd.mvc.controller.util.UserRoleTokenUtils;
import ctd.net.rpc.Client;
import ctd.spring.AppDomainContext;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.S;
import ctd.util.exception.CodedBaseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 照片上传服务
 * 
 */
@Controller("mvcPhotoUpload")
public class PhotoUpload extends MVCController {

    private static final Log logger = LogFactory.getLog(PhotoUpload.class);

    private static final String DIR_TYPE = "dirType";
    private static final String FILE_NAME = "fileName";
    /**
     * 单个文件上传大小上限
     */
    private long fileUploadMaxSize;

    /**
     * Web-root-relative directory used by default for photos.
     */
    private String photoDirectory;

    /**
     * Web-root-relative directory chosen when dirType equals "imgDirectory".
     */
    private String imgDirectory;

    private static DiskFileItemFactory factory = new DiskFileItemFactory();

    /**
     * Overwritten by each startUpload call with the resolved photoDirectory, and only checked for
     * emptiness within that call.
     */
    private String tempPath;

    @RequestMapping(value = { "/uploadPhoto" }, method = RequestMethod.POST)
    public void uploadPhoto(HttpServletRequest request, HttpServletResponse response) {

        factory.setSizeThreshold(1048576);
        ServletFileUpload fileUpload = new ServletFileUpload(factory);
        // 20971520 = 20 * 1024 * 1024, a fixed 20 MB limit on the whole request.
        fileUpload.setSizeMax(20971520L);
        fileUpload.setFileSizeMax(this.fileUploadMaxSize);
        int code = 200;
        String msg = "Success";
        HashMap<String, Object> res = new HashMap<String, Object>();
        try {
            // 校验登录状态，未登录时抛出 SecurityException
            UserRoleTokenUtils.getUserRoleToken(request);
            // Put before startUpload so that a failure map's code and msg replace these values
            // through putAll.
            res.put("code", code);
            res.put("msg", msg);
            HashMap<String, Object> rec = startUpload(request, fileUpload);
            if (rec.size() > 0) {
                res.putAll(rec);
            }

        } catch (ctd.security.exception.SecurityException e) {
            res.put("code", ctd.security.exception.SecurityException.NOT_LOGON);
            res.put("msg", "NotLogon");
            logger.error(e.getMessage());
        } catch (Exception e) {
            // Only a wrapped CodedBaseException cause yields its code. Anything else gives HTTP
            // 500 with an empty JSON object.
            final Throwable t = e.getCause();
            if (t instanceof CodedBaseException) {
                res.put("code", ((CodedBaseException) t).getCode());
                res.put("msg", t.getMessage());
                logger.error(t.getMessage(), t);
            } else {
                logger.error(e.getMessage(), e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }

        writeToResponse(response, res);

    }

    @SuppressWarnings("deprecation")
    private HashMap<String, Object> startUpload(HttpServletRequest req, ServletFileUpload fileUpload) {
        // res is the reply map: body on success, or code and msg on failure. rec holds only
        // fileName.
        HashMap<String, Object> res = new HashMap<String, Object>();
        HashMap<String, Object> rec = new HashMap<String, Object>();
        String path = req.getSession().getServletContext().getRealPath(photoDirectory);
        tempPath = path;
        String fileName = "";
        String relPath = photoDirectory;
        try {
            @SuppressWarnings("unchecked")
            final List<FileItem> fis = fileUpload.parseRequest(req);
            for (final FileItem fi : fis) {

                if (fi.isFormField()) {
                    final String field = fi.getFieldName();
                    if (DIR_TYPE.equals(field)) {
                        // Only the exact value "imgDirectory" switches directories; any other
                        // value keeps the current relPath.
                        if ("imgDirectory".equals(fi.getString())) {
                            relPath = imgDirectory;
                        }
                        // The absolute path is recomputed only when the photo directory resolved
                        // to a non-empty path.
                        if (!StringUtils.isEmpty(tempPath)) {
                            path = req.getSession().getServletContext().getRealPath(relPath);
                        }
                    }
                    if (FILE_NAME.equals(field)) {
                        // Only the last path segment of the supplied name is kept.
                        fileName = new File(fi.getString()).getName();
                    }
                    continue;
                }
                if (StringUtils.isEmpty(fileName)) {
                    String name = fi.getName();
                    // Generated as millis + "." + extension. Because fileName stays set, every
                    // later file part reuses this name.
                    fileName = String.valueOf(System.currentTimeMillis()) + "."
                        + S.substringAfterLast(name, ".");
                }
                // 照片统一存为jpg
                if (!fileName.toLowerCase().matches(".*\\.jpe?g")) {
                    fileName = fileName + ".jpg";
                }
                InputStream in = fi.getInputStream();
                // On this branch nothing is written locally; the raw upload bytes are forwarded
                // unconverted.
                if (AppDomainContext.isRegistryActive() && !AppContextHolder.isConfigServer()) {
                    byte[] buf = new byte[1024];
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int t = 0;
                    try {
                        while ((t = in.read(buf)) != -1) {
                            out.write(buf, 0, t);
                        }
                        if (S.isEmpty(relPath)) {
                            relPath = photoDirectory;
                        }
                        // Arguments are the relative file path, then the bytes.
                        Client.rpcInvoke(
                            AppDomainContext.getConfigServiceId("userLoader"),
                            "uploadUserPhoto",
                            new Object[] { relPath + File.separator + fileName, out.toByteArray() });
                    } finally {
                        in.close();
                        out.close();
                    }
                    continue;
                }
                // mkdir creates only the final directory level, so the parent must already exist.
                checkDir(path);
                // path now holds the full file path and is not reset for the next item.
                path = path + File.separator + fileName;
                try {
                    // Forces exactly 134x137 pixels, ignores the aspect ratio and encodes as JPEG.
                    Thumbnails.of(in).size(134, 137).outputFormat("jpg").keepAspectRatio(false)
                        .toFile(path);
                } finally {
                    in.close();
                }
            }
            // Built with "/" from the relative directory, for example "photo/123.jpg". It is set
            // even when no file part was sent.
            rec.put("fileName", relPath + "/" + fileName);
            res.put("body", rec);
        } catch (Exception e) {
            // Any failure replaces code with 403 and msg with the exception's message, and body is
            // left out.
            res.put("code", 403);
            res.put("msg", e.getMessage());
            logger.fatal("exception: " + e.getMessage());
        }
        return res;
    }

    /**
     * Same parsing as in FileUploader: "2M" gives 2097152 and "300k" gives 307200, while no unit
     * letter gives 0.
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

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void writeToResponse(HttpServletResponse response, HashMap<String, Object> res) {
        response.setContentType("text/html;charset=UTF-8");
        try {
            OutputStreamWriter out = new OutputStreamWriter(response.getOutputStream(), "utf-8");
            JSONUtils.write(out, res);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }

    private void checkDir(String path) {
        File f = new File(path);
        if (!f.exists()) {
            f.mkdir();
        }
    }

    public void setPhotoDirectory(String path) {
        this.photoDirectory = path;
    }

    public void setImgDirectory(String path) {
        this.imgDirectory = path;
    }

    /**
     * There is no default here: an empty string gives 0, and null makes the matcher throw
     * NullPointerException.
     */
    public void setFileUploadMaxSize(String limitSize) {
        this.fileUploadMaxSize = getByteSizeFromString(limitSize);
    }
}

/*
 * Serves the photo named by the img parameter for GETs on *.photo. It first looks for a file under
 * the web root and re-encodes it through Thumbnailator at scale 1.0. Failing that, it fetches
 * bytes from the userLoader service by RPC, and as a last step it sends the default photo. The
 * image/jpg content type is set up front, so an empty img gives that header with no body.
 */
package ctd.mvc.controller.support;

import ctd.mvc.controller.MVCController;
import ctd.net.rpc.Client;
import ctd.util.AppContextHolder;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 加载照片
 * 
 */
@Controller("mvcPhotoLoader")
public class PhotoLoader extends MVCController {

    private static final Logger logger = LoggerFactory.getLogger(PhotoLoader.class);

    /**
     * Web-root-relative path of the fallback image.
     */
    private static String defaultPhoto = "photo/default.jpg";

    @RequestMapping(value = { "/**/*.photo" }, method = RequestMethod.GET, params = "img")
    public void loadPhoto(@RequestParam(value = "img") String img, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        response.setContentType("image/jpg");
        if (!StringUtils.isEmpty(img)) {
            // img is resolved against the web application's root with getRealPath.
            String path = request.getSession().getServletContext().getRealPath(img);
            File f = new File(path);
            if (f.exists()) {
                // Scale 1.0 keeps the image's original dimensions while passing it through
                // Thumbnailator.
                Thumbnails.of(path).scale(1.0).toOutputStream(response.getOutputStream());
            } else {
                try {
                    byte[] buf = (byte[]) Client.rpcInvoke(
                        AppContextHolder.getConfigServiceId("userLoader"), "loadUserPhoto",
                        new Object[] { img });
                    // A null result or any RPC exception falls through to the default photo.
                    if (buf != null) {
                        response.getOutputStream().write(buf);
                        return;
                    }
                } catch (Exception e) {
                    // The failure is logged at info level with only the exception's message.
                    logger.info("rpc get photo {} from remote failed", e.getMessage());
                }
                // 远程也找不到，载入默认图片
                path = request.getSession().getServletContext().getRealPath(defaultPhoto);
                File file = new File(path);
                // If the default photo is missing too, the reply has the content type and no body.
                if (file.exists()) {
                    Thumbnails.of(path).scale(1.0).toOutputStream(response.getOutputStream());
                }

            }
        }

    }
}

/*
 * Answers remote lookups by turning a resource path into a URL on this server, without reading the
 * resource. find sends .js and .swf paths to the classpath lookup and all others to
 * findStaticResource, which builds either a print page URL or a /resources URL for a classpath
 * resource. The server part of each URL comes from the current HTTP request. A resource that does
 * not exist yields null.
 */
package ctd.mvc.resource.service;

import ctd.account.UserRoleToken;
import ctd.resource.ResourceCenter;
import ctd.util.S;
import ctd.util.annotation.RpcService;
import ctd.util.context.ContextUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.Resource;

/**
 * 文件定位服务，本方法只找到文件，并不会将文件下载下来。
 * 
 *
 */
public class ResourceLocateService {

    /**
     * Static and shared by all threads: the last computed scheme, host, port and context path,
     * used when no request is available.
     */
    private static String HttpContextPath;

    @RpcService
    public URLContent find(String path) throws IOException {
        if (StringUtils.endsWith(path, ".js") || StringUtils.endsWith(path, ".swf")) {
            return findScriptResource(path);
        } else {
            return findStaticResource(path);
        }
    }

    /**
     * 在classpath下寻找文件（所有js等静态脚本应该直接放入classpath）
     */
    @RpcService
    public URLContent findScriptResource(String path) throws IOException {
        Resource r = ResourceCenter.load("classpath:", path);
        if (r.exists()) {
            String url = buildHttpURLStr(path);
            URLContent uc = new URLContent();
            uc.setUrl(url);
            uc.setLastModi(r.lastModified());
            return uc;
        } else {
            return null;
        }
    }

    @RpcService
    public URLContent findStaticResource(String path) throws IOException {
        String p = (path.contains("?")) ? S.substringBetween(path, "/", "?") : S.substringAfter(path, "/");
        String q = S.substringAfter(path, "?");
        String suffix = S.substringAfterLast(p, ".");
        // A print suffix is not looked up on the classpath; the URL points at a *.print page on
        // this server carrying pages, any query part, and the current user's uid and token, and
        // leaves lastModi unset.
        if ("print".equals(suffix)) {
            URLContent uc = new URLContent();
            HttpServletRequest req = ContextUtils.get("$httpRequest", HttpServletRequest.class);
            String url = S.substringBefore(req.getRequestURL().toString(), "rpc/");
            UserRoleToken urt = UserRoleToken.getCurrent();
            url = url + "*.print?pages=" + S.substringBeforeLast(p, ".") + (S.isEmpty(q) ? "" : "&" + q) + "&"
                    + "uid" + "=" + urt.getUserId() + "&"+ "token"+ "="+ urt.getId();
            uc.setUrl(url);
            return uc;
        } else {
            Resource r = ResourceCenter.load("classpath:", path);
            if (r.exists()) {
                // Ensures one slash between /resources and the path: a/c.css becomes
                // /resources/a/c.css.
                if(!path.startsWith("/")){
                    path = "/"+path;
                }
                String url = buildHttpURLStr("/resources"+path);
                URLContent uc = new URLContent();
                uc.setUrl(url);
                uc.setLastModi(r.lastModified());
                return uc;
            } else {
                return null;
            }
        }
    }

    private String buildHttpURLStr(String path) throws IOException {
        StringBuffer sb = new StringBuffer();
        HttpServletRequest request = (HttpServletRequest) ContextUtils.get("$httpRequest");
        // A present request always refreshes the cached base, so it follows the host the latest
        // request used.
        if (HttpContextPath == null || request != null) {
            sb.append(request.getScheme()).append("://")
                    .append(request.getServerName()).append(":").append(request.getServerPort())
                    .append(request.getContextPath());
            HttpContextPath = sb.toString();
        } else {
            sb.append(HttpContextPath);
        }
        sb.append(path);
        return sb.toString();
    }

}

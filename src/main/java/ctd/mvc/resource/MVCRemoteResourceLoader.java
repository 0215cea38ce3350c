/*
 * Resolves a resource path to a URL by asking a remote domain's resourceLocator service over RPC,
 * taking the domain name from the path itself. Every failure surfaces from load as
 * FileNotFoundException, including no domain or AppContextHolder.isZkOpen() being false.
 */
package ctd.mvc.resource;

import ctd.account.UserRoleToken;
import ctd.mvc.resource.service.URLContent;
import ctd.net.rpc.Client;
import ctd.net.rpc.invoker.InvokerHeaders;
import ctd.resource.RemoteResourceLoader;
import ctd.util.AppContextHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

public class MVCRemoteResourceLoader implements RemoteResourceLoader {

    /**
     * Static and shared by all instances; by default it takes the first path segment, so
     * /app/page/a.js gives domain app and a.js gives a.
     */
    private static Pattern pattern = Pattern.compile("^/?([a-zA-Z0-9$_-]+)/?");

    @Override
    public Resource load(String path,boolean cache) throws IOException {
        try{
            URLContent uc = findRemoteURL(path);
            return new UrlResource(uc.getUrl());
        }catch(Exception e){
            // A null from findRemoteURL makes getUrl() throw here, so it too is reported as
            // FileNotFoundException.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    public Resource load(String path) throws IOException {
        return load(path,false);
    }
    
    private static String guessDomainName(String path) {
        Matcher m = pattern.matcher(path);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    private static URLContent findRemoteURL(String path)throws FileNotFoundException {
        String domain = guessDomainName(path);
        if(StringUtils.isEmpty(domain)){
            return null;
        }else{
            if(!AppContextHolder.isZkOpen()){
                return null;
            }
            try{
                HashMap<String,Object> headers = new HashMap<String, Object>();
                // User headers are best effort: a missing token or domain mapping leaves them out.
                try{
                    UserRoleToken token = UserRoleToken.getCurrent();
                    headers.put(InvokerHeaders.USER_ID, token.getUserId());
                    headers.put(InvokerHeaders.USER_ROLE_TOKEN_ID, token.getMappingUrt(domain).getId());
                }catch(Exception e)
                {}
            URLContent uc = (URLContent)Client.rpcInvoke(domain + "."+"resourceLocator", "find", new Object[]{path},headers);
            if(uc == null)
            {
                throw new FileNotFoundException("remote file not found:" + path);
            }
            return uc;
            }catch(Exception e){
                throw new FileNotFoundException("file["+path+"] not found: " + e.getMessage());
            }
        }
    }
    
    public void setPackagePrefix(String prefix){
    	prefix = prefix.replaceAll("\\.", "/");
    	// Replaces the shared pattern for all loaders: prefix com.foo gives
    	// com/foo/([a-zA-Z0-9$]+)/, matched anywhere in the path, so com/foo/app/x.js gives app;
    	// the new pattern no longer allows - or _.
    	pattern = Pattern.compile(prefix+"/([a-zA-Z0-9$]+)/");
    }

}

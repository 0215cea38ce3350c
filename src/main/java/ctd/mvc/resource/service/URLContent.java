/*
 * Serializable result of a resource lookup returned over RPC: the URL to fetch the resource from
 * and its last modification time, which print URLs leave at 0.
 */
package ctd.mvc.resource.service;

import java.io.Serializable;

/**
 * 资源实际路径
 */
public class URLContent implements Serializable {

    private static final long serialVersionUID = -3648128782575987255L;

    /**
     * 下载路径地址
     */
    private String url;



    /**
     * 最后修改时间
     */
    private long lastModi;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLastModi() {
        return lastModi;
    }

    public void setLastModi(long lastModi) {
        this.lastModi = lastModi;
    }

}

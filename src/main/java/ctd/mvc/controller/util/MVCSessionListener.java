/*
 * Tracks logged-in users in a static map from uid to client IP, driven by session events on the
 * uid attribute. Binding uid records the IP already stored in the session as $ClientIpAddress, so
 * that attribute must be set first. Unbinding uid or destroying the session removes the entry, and
 * replacing uid moves it to the new id.
 */
package ctd.mvc.controller.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * session监听，记录已登录用户及其客户端IP
 * 
 */
public class MVCSessionListener implements HttpSessionListener,
        HttpSessionAttributeListener {
    private static final Logger logger = LoggerFactory
            .getLogger(MVCSessionListener.class);

    /**
     * Shared by every listener instance and request thread; getUsers returns this live map, not a
     * copy.
     */
    private static Map<String, Object> users = new ConcurrentHashMap<String, Object>();

    public static Map<String, Object> getUsers() {
        return users;
    }

    @Override
    public void sessionCreated(HttpSessionEvent ev) {
        logger.info("session create:" + ev.getSession().getId());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent hse) {
        HttpSession s = hse.getSession();
        String uid = (String) s.getAttribute("uid");
        if (StringUtils.isEmpty(uid)) {
            return;
        }
        users.remove(uid);
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent hsbe) {
        if (!hsbe.getName().equals("uid")) {
            return;
        }
        String uid = (String) hsbe.getValue();
        if (StringUtils.isEmpty(uid)) {
            return;
        }
        HttpSession s = hsbe.getSession();
        Object ip = s.getAttribute("$ClientIpAddress");
        // ConcurrentHashMap rejects null values, so a session without an IP is not recorded.
        if (ip != null) {
            users.put(uid, ip);
        }
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent hsbe) {
        if (!hsbe.getName().equals("uid")) {
            return;
        }
        String uid = (String) hsbe.getValue();
        if (StringUtils.isEmpty(uid)) {
            return;
        }
        users.remove(uid);
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent hsbe) {
        // 替换事件携带旧值：移除旧用户，记录新用户
        attributeRemoved(hsbe);
        // A replace event carries the old value, so the new one is read back from the session and
        // passed on in a fresh event.
        attributeAdded(new HttpSessionBindingEvent(hsbe.getSession(), hsbe.getName(),
                hsbe.getSession().getAttribute(hsbe.getName())));
    }

}

package ctd.mvc.controller.support.logon;

import java.util.Map;

/**
 * 切面登录扩展
 *
 */
public interface AspectLogon {

    /**
     * 在登陆后，前台返回之前，切面扩展
     * 
     * @param head
     *            登陆状态头，可以向其塞值，返回给前台
     */
    public void afterLogon(Map<String, Object> head);

}

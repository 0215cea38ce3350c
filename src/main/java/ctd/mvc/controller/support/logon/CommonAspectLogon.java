/*
 * Adds the current server time as a Date under serverDate to the logon head.
 */
package ctd.mvc.controller.support.logon;

import java.util.Date;
import java.util.Map;

/**
 * 
 * 公共登陆扩展，其他扩展可以继承这个类
 *
 */
public class CommonAspectLogon implements AspectLogon {

    @Override
    public void afterLogon(Map<String, Object> head) {
        head.put("serverDate", new Date());

    }

}

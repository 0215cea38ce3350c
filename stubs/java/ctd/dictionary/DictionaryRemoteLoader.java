/* Stand-in for the ctd core library's remote dictionary loader (ctd.dictionary.DictionaryRemoteLoader): one domain here. */
package ctd.dictionary;

import ctd.account.UserRoleToken;

public class DictionaryRemoteLoader {

	/** 只有一个域：使用调用者本身的令牌 */
	public static UserRoleToken processUserRoleTokenByResourceId(UserRoleToken urt, String id) {
		return urt;
	}
}

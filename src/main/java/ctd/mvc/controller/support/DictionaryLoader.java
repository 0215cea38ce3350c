/*
 * Answers GET requests ending in ".dic" with a JSON view of one dictionary. The caller's token is
 * first adjusted for the requested id and published in the shared context, and then the dictionary
 * is fetched. HTTP caching headers may end the request early. Otherwise a slice of items is
 * filtered, paged and written, with the effective paging parameters echoed back. Ids starting with
 * "dictionaries" instead list the .dic files of a classpath folder. Filter expressions read the
 * current item from the context key "item", so the token, any caller-supplied ctx values and that
 * item must all be in the context while filters run; doLoad clears it before returning.
 */
package ctd.mvc.controller.support;

import ctd.account.UserRoleToken;
import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;
import ctd.dictionary.DictionaryRemoteLoader;
import ctd.dictionary.support.ComposeDictionary;
import ctd.mvc.controller.JSONOutputMVCConroller;
import ctd.mvc.controller.util.UserRoleTokenUtils;
import ctd.resource.ResourceCenter;
import ctd.schema.DictionaryIndicator;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.schema.SchemaItem;
import ctd.security.exception.SecurityException;
import ctd.util.JSONUtils;
import ctd.util.S;
import ctd.util.ServletUtils;
import ctd.util.StringValueParser;
import ctd.util.context.ContextUtils;
import ctd.util.exception.CodedBaseException;
import ctd.util.exp.ExpressionProcessor;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 字典加载控制器，处理 *.dic 请求
 */
@Controller("mvcDictionaryLoader")
public class DictionaryLoader extends JSONOutputMVCConroller {
	
	
	private static final Logger logger = LoggerFactory.getLogger(DictionaryLoader.class);
	/**
	 * Reply keys. The first five also serve as the request parameter names for parentKey,
	 * sliceType, query, start and limit, so the reply echoes them under the same names.
	 */
	private static final String ITEMS_KEY = "items";
	private static final String PARENT_KEY="parentKey";
	private static final String PARENT_ITEM = "parentItem";
	private static final String SLICETYPE_KEY = "sliceType";
	private static final String QUERY_KEY = "query";
	private static final String START_KEY = "start";
	private static final String LIMIT_KEY = "limit";
	private static final String TOTAL_KEY = "total";
	/**
	 * Context key under which each item is exposed to filter expressions, overwritten for every
	 * item evaluated.
	 */
	private static final String DICITEM = "item";
	/**
	 * An id with this prefix switches doLoad to folder listing through getList.
	 */
	private static final String DICTIONARIES = "dictionaries";
	
	/**
	 * 读取字典
	 * @param id
	 * @param parentKey
	 * @param sliceType
	 * @param query
	 * @param start
	 * @param limit
	 * @param filter
	 * @param src
	 * @param ctx
	 * @param request
	 * @param response
	 */
	@SuppressWarnings({"unchecked"})
	@RequestMapping(value="/**/{id}.dic",method=RequestMethod.GET)
	public void doLoad(
			//字典id
			@PathVariable("id")String id ,
			
			//节点key，
			//如果dic为多层次（可折叠）结构，parentKey将通过ComposeDictionary.getNavItem取值
			//否则通过Dictionary.getItem取值
			@RequestParam(value=PARENT_KEY, required=false)String parentKey,
			
			//切片类型
			@RequestParam(value=SLICETYPE_KEY, required=false, defaultValue="0")Integer sliceType,
			
			//当前输入查询串
			@RequestParam(value=QUERY_KEY, required=false)String query,
			
			//该分页组件的第一条记录在本次查询所获得的整个结果集中的位置
			@RequestParam(value=START_KEY, required=false, defaultValue="0")int start,
			
			//页面设置的每页展现记录条数 (如不设置则默认0,表示不分页)
			@RequestParam(value=LIMIT_KEY, required=false, defaultValue="0")int limit,
			
			//通过表达式做二次筛选
			@RequestParam(value="filter", required = false)String filter,
			
			//某个schema的某个字段
			@RequestParam(value="src", required=false)String src,
			
			//自定义上下文数据
			@RequestParam(value="ctx", required=false)String ctx,
			
			HttpServletRequest request, HttpServletResponse response) {
		
		HashMap<String,Object> result = new HashMap<String,Object>() ;
		try{
			UserRoleToken urt = UserRoleTokenUtils.getUserRoleToken(request);
			// The context receives the token returned for this dictionary id, which need not be
			// the one read from the request.
			UserRoleToken token = DictionaryRemoteLoader.processUserRoleTokenByResourceId(urt, id);
			ContextUtils.put("$userRoleToken", token);
			ContextUtils.put("user", token);
			// Listing ids short-circuit here. getList writes its own reply, so the context is
			// cleared and the method returns before the main reply map is used.
			if(id.startsWith(DICTIONARIES)) {
				this.getList(id, request, response);
				ContextUtils.clear();
				return;
			}
			Dictionary dic = DictionaryController.instance().get(id);
			// The dictionary's last-modified time and the per-id expiry feed the
			// conditional-caching check. When that check returns false, the method returns without
			// writing any JSON body.
			long lastModi = dic.getlastModify() ;
			long expiresSeconds = this.getFileExpires(id) ;
			if(!ServletUtils.checkAndSetExpiresHeaders(request,response, lastModi, expiresSeconds)) {
				ContextUtils.clear();
				return ;
			}
		
			if(!S.isEmpty(parentKey)){
				// parentKey is URL-decoded as UTF-8 and then converted by StringValueParser.parse.
				// The converted key is what is looked up, sliced and echoed back as parentKey.
				parentKey = StringValueParser.parse(URLDecoder.decode(parentKey,"UTF-8")) ;
				DictionaryItem it = null;
				// Composed dictionaries resolve the parent as a navigation item and others as a
				// plain item. A null item simply leaves parentItem out of the reply.
				if (dic instanceof ComposeDictionary) {
					it = ((ComposeDictionary<?>)dic).getNavItem(parentKey) ;
				}else {
					it = dic.getItem(parentKey);
				}
				
				if(it != null) {
					// Round-tripping through JSON turns the item into a plain map holding only the
					// fields its JSON form contains.
					result.put(PARENT_ITEM, JSONUtils.parse(JSONUtils.toString(it),HashMap.class)) ;
				}	
			}
			
			//将自定义上下文数据放入上下文，请求结束后清除
			if (!S.isEmpty(ctx)) {
				// ctx must be a JSON object. Its entries are merged into the context before the
				// slice is taken and the filters run, and they are removed when the context is
				// cleared.
				@SuppressWarnings("rawtypes")
				HashMap ctxp = JSONUtils.parse(ctx, HashMap.class);
				ContextUtils.putAll(ctxp);
			}
			
			// With an empty parentKey, the raw value (null or empty) is passed through unchanged;
			// sliceType defaults to 0.
			List<DictionaryItem> ls = dic.getSlice(parentKey, sliceType, query);  

			
			
			// An explicit iterator lets rejected items be removed from ls during the walk, which
			// needs the list returned by getSlice to support removal.
			Iterator<DictionaryItem> it = ls.iterator();
			
			while(it.hasNext()){
				DictionaryItem di = it.next() ;
				//根据schema
				if(!S.isEmpty(src)){
					// src selects a schema and one of its fields. The schema lookup is repeated
					// for every item, and only a field whose dictionary defines a filter affects
					// the result.
					String entryName = S.substringBeforeLast(src,".") ;
					String item = S.substringAfterLast(src, ".");
					Schema schema = SchemaController.instance().getSchema(entryName);
					if(schema!=null){
						SchemaItem schemaItem = schema.getItem(item);
						if(schemaItem!=null){
							DictionaryIndicator dicIndicator = schemaItem.getDic() ;
							if(dicIndicator!=null){
								List<?> filterExp = dicIndicator.getFilter();
								if(filterExp!=null){
									// The current item is put into the context before evaluation.
									// The expression must yield a Boolean: another type fails the
									// cast, and null fails unboxing, both ending in the generic
									// catch.
									ContextUtils.put(DICITEM, di);
									if(!((Boolean)ExpressionProcessor.instance().run(filterExp))){
										//根据schema字段字典定义的filter，滤除不符合要求的数据
										it.remove();
										// An item rejected by the schema filter skips the request
										// filter, so an item must pass both filters to stay.
										continue;
									}
								}
							}
						}
					}
				}
				//根据前端传来的表达式
				if(!S.isEmpty(filter)){
					ContextUtils.put(DICITEM, di);
					// The caller's filter is evaluated after the schema filter, with the same item
					// in the context.
					if(!(Boolean)ExpressionProcessor.instance().run(filter)){
						it.remove();
					}
					
				}
			}
			
			// total is the count after filtering but before paging.
			int size = ls.size();
			// Paging applies only when limit is positive. For example, 25 remaining items with
			// start 20 and limit 10 trim limit to 5 and return items 20 to 24.
			if (limit > 0) {
				if(start < 0) {
					start = 0;
				}
				if(start+limit > size) {
					limit = size - start;
				}
				ls = ls.subList(start, start + limit);
			}
			result.put(ITEMS_KEY, ls) ;
			
			// Echoes the values actually used, so start and limit reflect any clamping above.
			result.put(PARENT_KEY, parentKey) ;
			result.put(SLICETYPE_KEY, sliceType) ;
			result.put(QUERY_KEY, query) ;
			result.put(START_KEY, start) ;
			result.put(LIMIT_KEY, limit) ;
			result.put(TOTAL_KEY, size) ;
			
			
		}catch(SecurityException e){
			// Security failures answer NOT_LOGON and leave the HTTP status unchanged.
			result.put("code", SecurityException.NOT_LOGON);
			result.put("msg","NotLogon");
			logger.error("[{}]"+e.getMessage(),id);
		}catch(ControllerException e){
			
			if(e.isInstanceNotFound())
				//如果找不到实例，设置no cache，防止在客户端缓存
				ServletUtils.setNoCacheHeader(response);
			// A controller failure reports its own code and message; the id fills the log
			// placeholder and e is logged as the throwable.
			result.put("code", e.getCode());
			result.put("msg",e.getMessage());
			logger.error("[{}]"+e.getMessage(),id,e);
		}catch(Exception e){
			// 原因为带编码的异常时，返回其编码和信息
			Throwable cause = e.getCause();
			if(cause instanceof CodedBaseException) {
				result.put("code", ((CodedBaseException) cause).getCode());
				result.put("msg",cause.getMessage());
				logger.error("[{}]"+cause.getMessage(),id,cause);
			}else {
				// Without a coded cause, the reply gets status 500 and a map with no code or msg.
				logger.error("[{}]"+e.getMessage(),id,e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		try {
			boolean gzip = ServletUtils.isAcceptGzip(request);
			jsonOutput(response, result, gzip);
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// A failed write only sets status 500; the finally block still clears the context.
			logger.error("[{}]"+e.getMessage(),id);
		} finally{
			ContextUtils.clear();
		}
	} 
	
	/**
	 * Lists a classpath folder derived from the id. Each .dic file in it, matched in any letter
	 * case, becomes one tree entry unless its root element declares another class or lock="true".
	 * The entry's key is built from the file's absolute path with separators turned into dots and
	 * the four-character extension dropped. Its text is the alias attribute when given, otherwise
	 * the file name without its extension. Exceptions from reading files or parsing XML propagate
	 * to doLoad's catch blocks.
	 */
	private void getList(String id, HttpServletRequest request, HttpServletResponse response) throws URISyntaxException, IOException, DocumentException {
		String folder = ResourceCenter.getAbstractClassPath(S.substringAfter(id, ".").replace(".", "/"));
		HashMap<String,Object> result = new HashMap<String,Object>();
		File folderFile = new File(folder);
		// When the folder does not exist, the reply is still written, but without an items key.
		if(folderFile.exists()) {
			File[] files = folderFile.listFiles(new FilenameFilter() {
 	            @Override
				public boolean accept(File dir, String name) {
 	                // 文件名以".dic"结尾时返回true，否则返回false
 	                if (name.toLowerCase().endsWith(".dic")) {
 	                    return true;
 	                }
 	                return false;
 	            }
 	        });
			List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
			for(File f:files) {
				String dicId = S.substringAfter(f.getAbsolutePath(), "WEB-INF"+File.separatorChar+"classes"+File.separatorChar).replace(String.valueOf(File.separatorChar), ".");
				// Removes the last four characters, the ".dic" extension guaranteed by the filter.
				dicId = dicId.substring(0, dicId.length()-4);
				Document doc = XMLHelper.getDocument(f);
				Element root = doc.getRootElement();
				// attributeValue with a default treats a missing class as XMLDictionary and a
				// missing lock as false, so files that set neither are listed.
				if (root.attributeValue("class", "XMLDictionary").equals("XMLDictionary")) {
					if (!root.attributeValue("lock", "false").equals("true")) {
						HashMap<String,Object> o = new HashMap<String,Object>();
						String key = f.getName().substring(0, f.getName().length()-4);
						o.put("key", dicId);
						if(S.isEmpty(root.attributeValue("alias"))) {
							o.put("text", key);
						}else {
							o.put("text", root.attributeValue("alias"));
						}
						o.put("type", "dic");
						// Each entry is a non-leaf node of type "dic" carrying the root's
						// codeRule, or an empty string when that attribute is absent.
						o.put("leaf", false);
						String codeRule = root.attributeValue("codeRule", "");
						o.put("codeRule", codeRule);
						items.add(o);
					}
				}
			}
			result.put(ITEMS_KEY, items);
		}
		boolean gzip = ServletUtils.isAcceptGzip(request);
		jsonOutput(response, result, gzip);
	}
}
